package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.ShutdownSignalException;

/**
 * Told by {@link AmqpConnectionHolder} what happens to the broker connection.
 */
public interface AmqpEventHandler {

    /** A connection could not be opened. */
    void onConnectionFailure();

    /** An automatic recovery has started. */
    void onRecoveryStarted();

    /** An automatic recovery has finished: the same connection object works again. */
    void onRecovery();

    /** {@link AmqpConnectionHolder#resetConnection()} has put a new connection in place of the old one. */
    void onConnectionReplaced();

    /** The connection was closed with a close frame, by either side. */
    void onConnectionShutdown(ShutdownSignalException cause);
}
