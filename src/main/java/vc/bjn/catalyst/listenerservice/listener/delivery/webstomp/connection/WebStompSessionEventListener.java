package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;

/**
 * Told by {@link WebStompSessionHolder} what happens to its STOMP session. Every bean implementing
 * this interface is notified.
 */
public interface WebStompSessionEventListener {

    /**
     * The session failed: the transport was lost or the server sent an ERROR frame without an action.
     */
    void onSessionError();

    /**
     * A connect has started.
     */
    void onConnecting();

    /**
     * A connect has failed.
     */
    void onConnectionFailed();

    /**
     * A connect has succeeded.
     */
    void onConnected();

    /**
     * A connect has succeeded and the new session replaces an earlier one, whose subscriptions are gone.
     */
    void onConnectionReplaced();

    /**
     * The server closed the session with an ERROR frame naming an action.
     *
     * @param reason the parsed close text
     */
    void onConnectionForced(ConnectionShutdownReason reason);
}
