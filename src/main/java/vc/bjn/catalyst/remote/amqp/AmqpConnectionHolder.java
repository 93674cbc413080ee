package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.rabbitmq.client.impl.CredentialsProvider;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.credentials.CredentialsManager;
import vc.bjn.catalyst.remote.CloseableResourceHolder;

/**
 * Holds the connection to the broker at {@code amqp.host}:{@code amqp.port} (TLS on 5671, plain
 * AMQP on any other port, the broker's default virtual host). The connection is opened when the
 * first channel is asked for and recovers by itself; what happens to it is told to the
 * {@link AmqpEventHandler} beans. Channels come from the prototype {@link Channel} bean, which
 * {@code Provider<Channel>} injection points get.
 */
@Component
@Profile(Profiles.AMQP)
public class AmqpConnectionHolder implements CloseableResourceHolder {
    private static final Logger LOGGER = LoggerFactory.getLogger(AmqpConnectionHolder.class);

    /**
     * Only this port turns TLS on; any other port connects unencrypted.
     */
    private static final int TLS_PORT = 5671;

    @Value("${amqp.host:relay.example}")
    private String host;

    @Value("${amqp.port:5671}")
    private int port;

    @Autowired
    private CredentialsManager credentialsManager;

    @Autowired
    private ObjectProvider<AmqpEventHandler> eventHandlers;

    /**
     * Volatile so that getActiveConnection sees the latest connection without the lock; every
     * write happens under the lock.
     */
    private volatile Connection connection;

    /**
     * A new channel on the active connection, opening the connection first if there is none.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    @Profile(Profiles.AMQP)
    public Channel amqpChannel() throws IOException, TimeoutException, EncryptionException {
        // Each request for the bean opens a new channel; all channels share the one connection.
        return getOrCreateConnection().createChannel();
    }

    /**
     * @return the connection in use, or null before the first one was opened
     */
    public Connection getActiveConnection() {
        return connection;
    }

    /**
     * Opens a new connection, puts it in place of the active one and closes the old one.
     */
    public void resetConnection() throws IOException, TimeoutException, EncryptionException {
        // The new connection is opened under the lock, so concurrent channel requests wait for it
        // and do not get the old one afterwards. If opening fails, the exception propagates before
        // the assignment, and the old connection stays active and unclosed.
        Connection oldConnection;
        synchronized (this) {
            oldConnection = connection;
            connection = newConnection();
        }
        if (oldConnection != null) {
            LOGGER.info("Closing replaced connection {}", oldConnection);
            // Aborted outside the lock with a 5000 ms timeout. Abort discards close errors, so the
            // handlers below are still told.
            oldConnection.abort(5000);
        }
        for (AmqpEventHandler handler : eventHandlers) {
            handler.onConnectionReplaced();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Closing an already closed connection throws, hence the isOpen check.
        if (connection != null && connection.isOpen()) {
            connection.close();
        }
    }

    private synchronized Connection getOrCreateConnection() throws IOException, TimeoutException, EncryptionException {
        if (connection == null) {
            connection = newConnection();
        }
        return connection;
    }

    private Connection newConnection() throws IOException, TimeoutException, EncryptionException {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(host);
        factory.setPort(port);
        // Read at every connect, recovery included, so a refreshed token is the password used.
        factory.setCredentialsProvider(new CredentialsProvider() {
            @Override
            public String getUsername() {
                return credentialsManager.getMessagingUsername();
            }

            @Override
            public String getPassword() {
                return credentialsManager.getMessagingPassword();
            }
        });
        // Recovery must stay enabled: the cast to Recoverable below depends on the factory
        // returning a recovering connection.
        factory.setAutomaticRecoveryEnabled(true);
        // Topology recovery declares queues, exchanges, bindings and consumers again after a
        // reconnect.
        factory.setTopologyRecoveryEnabled(true);
        if (port == TLS_PORT) {
            try {
                factory.useSslProtocol(SSLContext.getDefault());
                // Also checks that the broker's certificate names the host that was connected to.
                factory.enableHostnameVerification();
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("No TLS available", e);
            }
        }
        LOGGER.info("Connecting to {}:{} as {}", host, port, factory.getUsername());
        Connection newConnection;
        try {
            newConnection = factory.newConnection();
        } catch (IOException | TimeoutException e) {
            LOGGER.error("Unable to connect to {}:{}", host, port, e);
            // Handlers are told before the exception goes on to the caller.
            for (AmqpEventHandler handler : eventHandlers) {
                handler.onConnectionFailure();
            }
            throw e;
        }
        // Channel-level errors are soft and are not passed on; only connection-level shutdowns
        // reach the handlers.
        newConnection.addShutdownListener(cause -> {
            // Only a close frame from the broker carries a close text; a broken socket has no
            // reason, and our own close needs no action.
            if (cause.isHardError() && !cause.isInitiatedByApplication()
                    && cause.getReason() instanceof AMQP.Connection.Close) {
                for (AmqpEventHandler handler : eventHandlers) {
                    handler.onConnectionShutdown(cause);
                }
            }
        });
        ((Recoverable) newConnection).addRecoveryListener(new RecoveryListener() {
            @Override
            public void handleRecoveryStarted(Recoverable recoverable) {
                for (AmqpEventHandler handler : eventHandlers) {
                    handler.onRecoveryStarted();
                }
            }

            @Override
            public void handleRecovery(Recoverable recoverable) {
                for (AmqpEventHandler handler : eventHandlers) {
                    handler.onRecovery();
                }
            }
        });
        LOGGER.info("Connected to {}:{}", host, port);
        return newConnection;
    }
}
