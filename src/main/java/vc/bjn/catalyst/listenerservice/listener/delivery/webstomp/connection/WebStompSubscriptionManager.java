/*
 * Keeps one STOMP subscription per listener topic on a shared WebSocket session and resets the
 * connection when deliveries stop arriving. startConsumerForQueue builds a ListenerFrameHandler,
 * subscribes it and records it by topic, and checkConsumers uses isHealthy to decide whether to
 * reset the session. Session events set or clear the connecting flag. When a connection is
 * replaced, every recorded handler is cancelled and its DeliveryHandler is subscribed again.
 * Incoming frames go through ListenerFrameHandler to its DeliveryHandler and are acked on success
 * or nacked on failure, and replies go back out through the same handler.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.ListenerServiceMain;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.listener.delivery.AbstractTenaciousConsumerManager;
import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.ReplyProvider;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

@Component
@EnableScheduling
@Profile(Profiles.WEBSTOMP)
public class WebStompSubscriptionManager
        extends AbstractTenaciousConsumerManager
        implements WebStompSessionEventListener {
    /**
     * Shared session holder; every subscribe, ack, nack and reply in this class goes through it.
     */
    @Autowired
    private WebStompSessionHolder session;

    /**
     * Used as the prefix of the exchange name in subscribe, so it decides every destination this
     * manager subscribes and replies to.
     */
    @Value("${amqp.username}")
    private String amqpUsername;

    /**
     * Defaults to false; when true, whole frames and reply bodies are logged at debug level as
     * UTF-8 text.
     */
    @Value("${log.http:false}")
    private boolean logFrames;

    /**
     * The system time (milliseconds) when the connection was (re)opened.
     */
    protected volatile long connectTime = System.currentTimeMillis();


    private static final Logger LOGGER = LoggerFactory.getLogger(WebStompSubscriptionManager.class);
    /**
     * Holds one handler per topic, because put replaces any earlier handler for the same topic;
     * isHealthy and onConnectionReplaced read it, and onConnectionForced clears it.
     */
    private Map<String, ListenerFrameHandler> topicToHandlerMap = new HashMap<>();
    /**
     * True from onConnecting until onConnected, onConnectionFailed or onConnectionReplaced; while
     * it is true, isHealthy reports healthy.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);

    @Override
    public boolean checkConsumers() {
        // An unhealthy result resets the shared session and returns false, so the caller learns
        // that consumers are being restarted.
        if (!isHealthy()) {
            LOGGER.warn("Subscription is unhealthy. Restarting connection!");
            session.reset();
            return false;
        }
        return true;
    }

    @Override
    public void startConsumerForQueue(DeliveryHandler delegate, String topic) throws IOException {
        // An empty map means this is the first subscription since start or since the map was
        // cleared, so the time is treated as the connection opening and the 240-second grace
        // period in isHealthy starts again.
        if (topicToHandlerMap.isEmpty()) {
            // Consider this to be when the connection was opened
            LOGGER.debug("New topicToHandlerMap, updating connectTime");
            connectTime = System.currentTimeMillis();
        }

        // Subscribing before the put means an IOException leaves the map unchanged for this topic.
        ListenerFrameHandler handler = subscribe(delegate, topic);

        // Put the ListenerFrameHandler instance in the topicToHandlerMap so we can keep track of it
        // for health checking
        topicToHandlerMap.put(topic, handler);
    }

    /**
     * Validate that the connection is healthy.
     *
     * @return true if it is healthy
     */
    @Override
    public boolean isHealthy() {
        LOGGER.info("Checking subscription health");
        long now = System.currentTimeMillis();

        // Skipping the check while connecting stops checkConsumers from resetting a session that
        // is still being set up.
        if (connecting.get()) {
            LOGGER.info("Connection in progress. Skipping check.");
            return true;
        }

        // An IOException or EncryptionException while fetching the session is only logged, and the
        // check goes on to the time-based tests instead of failing.
        try {
            if (!session.getSession().isConnected()) {
                // Session is disconnected, restart the connection
                LOGGER.trace("Session is not connected.");
                return false;
            }
        } catch (IOException | EncryptionException e) {
            LOGGER.error("Error in health check", e);
        }

        // 240000 ms is four minutes of grace; for example, with connectTime 1,000,000 and now
        // 1,200,000, 1,000,000 > 960,000, so the check is skipped and the result is healthy.
        if (connectTime > (now - 240000L)) {
            // Connection was made recently: allow some time for deliveries
            LOGGER.info("Connection was made recently ({}), so skipping check this time", connectTime);
            return true;
        }

        Set<Map.Entry<String, ListenerFrameHandler>> handlerSet = topicToHandlerMap.entrySet();
        LOGGER.trace("Checking {} handlers", handlerSet.size());

        //check all my handlers - make sure they've gotten a delivery recently
        for (Map.Entry<String, ListenerFrameHandler> entry : handlerSet) {
            ListenerFrameHandler frameHandler = entry.getValue();
            DeliveryHandler deliveryHandler = frameHandler.getDeliveryHandler();

            // A single handler with no delivery in the last 240 seconds makes the whole connection
            // unhealthy; an empty map past the grace period counts as healthy.
            if (deliveryHandler.getLastDeliveryTime() < (now - 240000L)) {
                LOGGER.trace("DeliveryHandler@{} {} last deliveryTime {} is too old",
                        System.identityHashCode(deliveryHandler), deliveryHandler, deliveryHandler.getLastDeliveryTime());
                return false;
            }
        }
        //if we got this far, we're good.
        return true;
    }

    @Override
    public void onSessionError() {
        // Resetting the holder is the whole response to a session error; the connection events
        // that follow drive resubscription.
        session.reset();
    }

    @Override
    public void onConnecting() {
        connecting.set(true);
    }

    @Override
    public void onConnectionFailed() {
        connecting.set(false);
    }

    @Override
    public void onConnected() {
        connecting.set(false);
    }

    @Override
    public void onConnectionReplaced() {
        connecting.set(false);
        LOGGER.info("Connection has been replaced. Restarting subscriptions.");
        // Restarting connectTime gives the new subscriptions the same 240-second grace before
        // deliveries are judged.
        connectTime = System.currentTimeMillis();

        // clean everything up and start anew
        Iterator<Map.Entry<String, ListenerFrameHandler>> iterator = topicToHandlerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ListenerFrameHandler> entry = iterator.next();
            String topic = entry.getKey();
            ListenerFrameHandler frameHandler = entry.getValue();

            // Stop the old handler from messing anything else up
            frameHandler.cancel();

            // Subscribe for real
            DeliveryHandler handler = entry.getValue().getDeliveryHandler();
            try {
                // The new handler is put under the same topic key, replacing this entry's value;
                // if subscribing throws, the error is logged, the cancelled handler stays in the
                // map, and the loop moves on to the next topic.
                startConsumerForQueue(handler, topic);
            } catch (IOException e) {
                LOGGER.error("Error starting up new subscription.  Better luck next time.", e);
            } catch (Throwable e) {
                LOGGER.error("Unexpected exception restarting subscription", e);
            }
        }
    }

    @Override
    public void onConnectionForced(ConnectionShutdownReason reason) {
        // Clearing the map drops all handlers before the service is shut down for the given
        // reason.
        topicToHandlerMap.clear();
        ListenerServiceMain.shutdown(reason);
    }

    /**
     * Subscribe to AMQP
     *
     * @param listenerDeliveryHandler the handler that processes deliveries for the topic
     * @param topic the topic to subscribe to
     * @return the frameHandler being used to subscribe
     * @throws IOException if the subscription could not be made
     */
    private ListenerFrameHandler subscribe(DeliveryHandler listenerDeliveryHandler, String topic) throws IOException {
        StompHeaders subscribeHeaders = new StompHeaders();

        // For example, username "u" and topic "status" give exchange "u$catalyst.listener" and
        // destination "/exchange/u$catalyst.listener/status".
        String exchangeName = amqpUsername + "$catalyst.listener";
        String topicName = exchangeName + "/" + topic;

        ListenerFrameHandler newHandler = new ListenerFrameHandler(listenerDeliveryHandler, exchangeName, topic);

        String destination = "/exchange/" + topicName;
        subscribeHeaders.setDestination(destination);
        subscribeHeaders.set("x-queue-name", topic);
        // The consumer tag is stored on the DeliveryHandler and also used as the subscription id,
        // so later cancels can match the subscription by it.
        String cTag = AmqpConnectionParams.generateConsumerTag(newHandler, topic);
        // store the consumer tag so that we can cancel later
        listenerDeliveryHandler.setConsumerTag(cTag);
        subscribeHeaders.setId(cTag);
        //only handle 20 at a time
        subscribeHeaders.set("prefetch-count", "20");
        subscribeHeaders.setAck("client-individual");

        try {
            LOGGER.trace("Subscribing {}@{} to {} (destination {})", listenerDeliveryHandler,
                    System.identityHashCode(listenerDeliveryHandler), topic, destination);
            session.subscribe(subscribeHeaders, newHandler);
            LOGGER.info("Subscription to {} complete", topic);
            return newHandler;
        } catch (EncryptionException e) {
            LOGGER.error("Unable to subscribe due to encryption problems", e);
            throw new IOException(e);
        }
    }

    /**
     * Per-subscription STOMP frame handler: it turns frames into DeliveryHandler calls, acks or
     * nacks each one, and sends replies to the same exchange.
     */
    final class ListenerFrameHandler
            implements StompFrameHandler, ReplyProvider {
        /**
         * Used to process the requests and deliver responses.
         */
        private DeliveryHandler listenerDeliveryHandler;

        private String topic;
        private String exchange;

        /**
         * Volatile so a cancel made on one thread is seen by the thread delivering frames.
         */
        private volatile boolean isCancelled = false;

        public ListenerFrameHandler(DeliveryHandler listenerDeliveryHandler, String exchange, String topic) {
            this.listenerDeliveryHandler = listenerDeliveryHandler;
            this.exchange = exchange;
            this.topic = topic;
            // Registering as reply provider routes this DeliveryHandler's replies through this
            // handler's exchange.
            listenerDeliveryHandler.setReplyProvider(this);
        }

        public void cancel() {
            this.isCancelled = true;
        }

        @Override
        public Type getPayloadType(StompHeaders headers) {
            // Asking for byte[] is what makes the later cast of the payload to byte[] valid.
            return byte[].class;
        }

        @Override
        public void handleFrame(StompHeaders headers, Object payload) {
            if (logFrames) {
                // output the whole frame
                try {
                    LOGGER.debug("Frame! headers={}, payload={}", headers,
                            payload != null ? new String((byte[]) payload, "UTF-8") : "(null)");
                } catch (UnsupportedEncodingException e) {
                    LOGGER.debug("Frame! headers={}, payload={}", headers, payload);
                }
            }

            // A cancelled handler nacks every frame so the message is not lost, and never passes
            // it to the DeliveryHandler.
            if (isCancelled) {
                LOGGER.error("I [{}] got a frame for topic {} even though I'm supposed to be cancelled! Ignoring it.",
                        System.identityHashCode(this), topic);
                // nack the message
                nack(headers.getMessageId());
                return;
            }

            String destination = headers.getFirst("destination");
            // A frame with no payload or no destination is acked, so the broker drops it rather
            // than redelivering it.
            if (payload == null || destination == null) {
                //literally nothing to process
                ack(headers.getMessageId());
                return;
            }

            // last part of the string is the item type
            String messageType = destination.substring(destination.lastIndexOf("/") + 1);

            //payload is simply the bytes
            byte[] body = (byte[]) payload;

            // The message type is the destination's last path segment, for example
            // ".../catalyst.listener/status" gives "status". The ack is sent only after onDelivery
            // returns normally; an IOException or RuntimeException leads to a nack instead.
            try {
                // Without a reply-to header the command is handled and acked, and no reply is sent.
                String replyTo = headers.getFirst("reply-to");
                // A reply-to of "/reply-queue/abc" becomes "abc", which reply later uses as the
                // queue name under this handler's exchange; the first and third arguments are
                // always null and 0 here.
                listenerDeliveryHandler.onDelivery(null, messageType, 0, replyTo == null ? null : replyTo
                                .replace("/reply-queue/", ""), headers.getFirst("correlation-id"),
                        body);
                // ack the message
                ack(headers.getMessageId());
            } catch (IOException | RuntimeException e) {
                //error to be aware of - we really don't want any message dropped on the floor
                LOGGER.error("Error processing delivery.", e);
                // nack the message
                nack(headers.getMessageId());
            }
        }

        /**
         * Sends a positive acknowledgement; failures are logged without the exception and not
         * rethrown.
         */
        private void ack(String id) {
            try {
                session.getSession().acknowledge(id, true);
            } catch (IOException | EncryptionException e) {
                LOGGER.error("Error sending ack for message id {}", id);
            }
        }

        /**
         * Same as ack but passes false, which is how a negative acknowledgement is sent.
         */
        private void nack(String id) {
            try {
                session.getSession().acknowledge(id, false);
            } catch (IOException | EncryptionException e) {
                LOGGER.error("Error sending nack for message id {}", id);
            }
        }

        @Override
        public void reply(String queueName, String correlationId, byte[] response) {
            StompHeaders headers = new StompHeaders();
            headers.setDestination("/exchange/" + exchange + "/" + queueName);
            headers.set("correlation-id", correlationId);

            try {
                if (logFrames) {
                    LOGGER.debug("Sending response on queue {} with headers {} and content {}", queueName, headers,
                            new String(response, "UTF-8"));
                }
                session.getSession().send(headers, response);
            } catch (IOException | EncryptionException e) {
                LOGGER.error("Error when responding to command", e);
            }
        }

        public DeliveryHandler getDeliveryHandler() {
            return listenerDeliveryHandler;
        }

        public boolean isCancelled() {
            return isCancelled;
        }

        @Override
        public String toString() {
            // Shows topic, exchange and cancel state, which is what the trace logs print for each
            // handler.
            return "ListenerFrameHandler topic=" + topic + ", exchange=" + exchange + ", isCancelled=" + isCancelled
                    + "]";
        }
    }
}
