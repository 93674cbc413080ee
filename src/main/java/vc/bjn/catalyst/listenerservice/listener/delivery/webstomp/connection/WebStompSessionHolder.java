package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.credentials.CredentialsManager;
import vc.bjn.catalyst.listenerservice.listener.delivery.ConnectionShutdownReasonParser;
import vc.bjn.catalyst.remote.CloseableResourceHolder;

/**
 * Holds the STOMP session to the server side's STOMP-over-WebSocket endpoint ({@code webstomp.uri}). The
 * WebSocket comes from the container that {@link javax.websocket.ContainerProvider} hands out, which
 * is the CustomContainerProvider with the proxy settings. Every {@link WebStompSessionEventListener}
 * bean is told what happens to the session.
 */
@Component
@Profile(Profiles.WEBSTOMP)
public class WebStompSessionHolder implements CloseableResourceHolder {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebStompSessionHolder.class);

    /**
     * Seconds to wait for the CONNECTED frame.
     */
    private static final long CONNECT_TIMEOUT = 30;

    /**
     * Milliseconds a reset waits after the previous connect began, so a server that drops every
     * new session at once is not connected to in a tight loop.
     */
    private static final long RESET_DELAY = 10000;

    @Autowired
    private CredentialsManager credentialsManager;

    @Autowired
    private ConnectionShutdownReasonParser shutdownParser;

    @Autowired
    private ObjectProvider<WebStompSessionEventListener> eventListeners;

    @Value("${webstomp.uri:wss://relay.example/ws}")
    private URI webStompUri;

    private WebSocketStompClient stompClient;
    private ThreadPoolTaskScheduler taskScheduler;

    private volatile StompSession session;
    /**
     * Set once a session has been connected; every later connect replaces a session.
     */
    private boolean hadSession = false;
    private volatile boolean closed = false;
    /**
     * Volatile because the reset thread reads it without holding the monitor.
     */
    private volatile long lastConnectTime = 0;

    /**
     * At most one reset is waiting at a time; requests made while one waits are dropped.
     */
    private final AtomicBoolean resetPending = new AtomicBoolean(false);
    /**
     * One daemon thread runs the resets one after another, and it does not keep the JVM alive.
     */
    private final ExecutorService resetExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "webstomp-reset");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Returns the connected session, connecting first when there is none.
     *
     * @return the connected session
     * @throws IOException if the connect fails
     * @throws EncryptionException if the messaging password cannot be decrypted
     */
    public synchronized StompSession getSession() throws IOException, EncryptionException {
        if (closed) {
            throw new IOException("The WebSocket session holder is closed");
        }
        StompSession current = session;
        // A session that lost its connection is replaced here, not returned.
        if (current != null && current.isConnected()) {
            return current;
        }
        return connect();
    }

    /**
     * Subscribes on the current session, connecting first when needed.
     *
     * @param headers the SUBSCRIBE headers
     * @param handler the handler of the subscription's frames
     * @return the subscription
     * @throws IOException if there is no session and the connect fails
     * @throws EncryptionException if the messaging password cannot be decrypted
     */
    public StompSession.Subscription subscribe(StompHeaders headers, StompFrameHandler handler)
            throws IOException, EncryptionException {
        // The subscription lives only as long as this session; listeners learn of its end through
        // onConnectionReplaced.
        return getSession().subscribe(headers, handler);
    }

    /**
     * Drops the current session and connects a new one. This returns at once; the work is done on
     * another thread, as it is called from the session's own callbacks, and not sooner than
     * RESET_DELAY after the previous connect began. The listeners hear of the
     * new session (onConnectionReplaced) or of the failed connect.
     */
    public void reset() {
        if (closed || !resetPending.compareAndSet(false, true)) {
            return;
        }
        resetExecutor.execute(() -> {
            // With the last connect at 0 ms and a reset at 3000 ms, the wait is 7000 ms. A reset
            // 12000 ms after the connect does not wait.
            long wait = lastConnectTime + RESET_DELAY - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // close() interrupts this wait through shutdownNow(); no reconnect follows.
                    return;
                }
            }
            // Cleared before the reconnect, so a failure seen during or after it can queue the
            // next reset.
            resetPending.set(false);
            // Under the monitor, so getSession() on another thread cannot hand out the session
            // being dropped.
            synchronized (this) {
                disconnectQuietly(session);
                session = null;
            }
            try {
                // Goes through getSession(), so a closed holder is not reconnected. A session
                // another thread connected since the block above is kept.
                getSession();
            } catch (IOException | EncryptionException e) {
                LOGGER.warn("Reconnect failed; it is tried again at the next check", e);
            }
        });
    }

    @Override
    public void close() {
        // Set first, so pending resets and late session callbacks stop acting.
        closed = true;
        resetExecutor.shutdownNow();
        disconnectQuietly(session);
        session = null;
        if (stompClient != null) {
            stompClient.stop();
        }
        if (taskScheduler != null) {
            taskScheduler.shutdown();
        }
    }

    private StompSession connect() throws IOException, EncryptionException {
        // The previous session, if any, is dropped; its subscriptions die with it.
        disconnectQuietly(session);
        session = null;
        // Read before this connect can set it, so the first successful connect does not count as a
        // replacement.
        boolean replacing = hadSession;
        // Taken at the start, so a failed connect still delays the next reset by RESET_DELAY.
        lastConnectTime = System.currentTimeMillis();

        LOGGER.info("Connecting to {}", webStompUri);
        // When an exception leaves the block below, onConnectionFailed is sent; otherwise
        // onConnected follows. Either way it comes after onConnecting.
        notifyListeners(WebStompSessionEventListener::onConnecting);
        StompSession newSession;
        try {
            StompHeaders connectHeaders = new StompHeaders();
            connectHeaders.setLogin(credentialsManager.getMessagingUsername());
            // An EncryptionException keeps its own type up to AbstractListener, which stops
            // retrying on it.
            connectHeaders.setPasscode(credentialsManager.getMessagingPassword());
            newSession = getStompClient()
                    .connect(webStompUri, null, connectHeaders, new SessionHandler())
                    .get(CONNECT_TIMEOUT, TimeUnit.SECONDS);
        } catch (EncryptionException e) {
            notifyListeners(WebStompSessionEventListener::onConnectionFailed);
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            notifyListeners(WebStompSessionEventListener::onConnectionFailed);
            throw new IOException("Interrupted while connecting to " + webStompUri, e);
        } catch (ExecutionException e) {
            notifyListeners(WebStompSessionEventListener::onConnectionFailed);
            // Wraps the cause instead of the ExecutionException, so the log shows the real
            // failure.
            throw new IOException("Unable to connect to " + webStompUri, e.getCause());
        } catch (TimeoutException | RuntimeException e) {
            notifyListeners(WebStompSessionEventListener::onConnectionFailed);
            throw new IOException("Unable to connect to " + webStompUri, e);
        }

        LOGGER.info("Connected to {}, session {}", webStompUri, newSession.getSessionId());
        // Set before the listeners run, so a listener calling getSession() gets this session and
        // starts no second connect.
        session = newSession;
        hadSession = true;
        notifyListeners(WebStompSessionEventListener::onConnected);
        // Sent after onConnected, and only when some earlier connect had succeeded.
        if (replacing) {
            notifyListeners(WebStompSessionEventListener::onConnectionReplaced);
        }
        return newSession;
    }

    private WebSocketStompClient getStompClient() {
        if (stompClient == null) {
            // The scheduler is created together with the client, the first time a connect needs
            // it.
            taskScheduler = new ThreadPoolTaskScheduler();
            taskScheduler.setThreadNamePrefix("webstomp-heartbeat-");
            taskScheduler.setDaemon(true);
            taskScheduler.initialize();
            // The container is made now, after the proxy settings and decryption service are set.
            WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
            // Heartbeats (the default 10 s both ways) need the scheduler.
            client.setTaskScheduler(taskScheduler);
            stompClient = client;
        }
        return stompClient;
    }

    private void disconnectQuietly(StompSession oldSession) {
        if (oldSession != null && oldSession.isConnected()) {
            try {
                oldSession.disconnect();
            } catch (RuntimeException e) {
                LOGGER.debug("Error disconnecting old session", e);
            }
        }
    }

    private void notifyListeners(Consumer<WebStompSessionEventListener> event) {
        // The beans are looked up on each call. A listener that throws does not stop the others
        // from being told.
        for (WebStompSessionEventListener listener : eventListeners) {
            try {
                event.accept(listener);
            } catch (RuntimeException e) {
                LOGGER.error("Session event listener {} failed", listener, e);
            }
        }
    }

    /**
     * Handles one connection's session events. A connection reports its failure once: an ERROR
     * frame is followed by the server closing the socket, which is not reported again.
     */
    private final class SessionHandler extends StompSessionHandlerAdapter {
        /**
         * One flag per connection, so a new connection can report its own failure again.
         */
        private final AtomicBoolean failed = new AtomicBoolean(false);
        private volatile StompSession stompSession;

        @Override
        public void afterConnected(StompSession stompSession, StompHeaders connectedHeaders) {
            // Recorded so that sessionFailed() can tell whether this connection is still the
            // current one.
            this.stompSession = stompSession;
            LOGGER.debug("CONNECTED {}", connectedHeaders);
        }

        @Override
        public Type getPayloadType(StompHeaders headers) {
            // Payloads are raw bytes, so no message converter is needed for ERROR bodies.
            return byte[].class;
        }

        @Override
        public void handleFrame(StompHeaders headers, Object payload) {
            // Only ERROR frames reach the session handler.
            String message = headers.getFirst("message");
            LOGGER.warn("Got an ERROR frame: message={}, body={}", message,
                    payload instanceof byte[] ? new String((byte[]) payload, StandardCharsets.UTF_8) : payload);
            ConnectionShutdownReason reason = shutdownParser.parseDisconnectString(message);
            // A named action is reported once, as onConnectionForced and never as onSessionError;
            // what to do next is left to the listeners.
            if (reason.getAction() != ConnectionForcedType.NONE) {
                if (failed.compareAndSet(false, true)) {
                    LOGGER.info("Got a forced shutdown frame. Action={}, message={}", reason.getAction(),
                            reason.getMessage());
                    notifyListeners(listener -> listener.onConnectionForced(reason));
                }
                return;
            }
            sessionFailed();
        }

        @Override
        public void handleException(StompSession stompSession, StompCommand command, StompHeaders headers,
                byte[] payload, Throwable exception) {
            // Only logged; a failed frame does not end the session.
            LOGGER.error("Error handling {} frame {}", command, headers, exception);
        }

        @Override
        public void handleTransportError(StompSession stompSession, Throwable exception) {
            LOGGER.warn("Transport error on session {}: {}", stompSession.getSessionId(), exception.toString());
            // Recorded here too, in case the transport fails before afterConnected. A session that
            // is not the current one is still ignored.
            this.stompSession = stompSession;
            sessionFailed();
        }

        private void sessionFailed() {
            // Failures of a connect still under way are reported by connect(), and those of a
            // dropped session concern nobody.
            if (closed || stompSession == null || stompSession != session) {
                return;
            }
            // Reported once per connection, however many errors follow.
            if (failed.compareAndSet(false, true)) {
                notifyListeners(WebStompSessionEventListener::onSessionError);
            }
        }
    }
}
