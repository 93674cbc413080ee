package vc.bjn.catalyst.listenerservice.listener.delivery;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.handler.Handler;

/**
 * Runs one {@link Handler} for the commands that arrive on its topic: the body is read as JSON of
 * the handler's command class and the result is sent back as JSON through the
 * {@link ReplyProvider} of the current subscription. A command that fails is answered with
 * {@code {"error":"<message>"}}.
 */
public class DeliveryHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeliveryHandler.class);

    /**
     * Unchecked: handle() receives whatever is read as getCommandClass(), and the handler's own
     * type arguments are not checked here.
     */
    private final Handler<Object, Object> handler;
    private final ObjectMapper objectMapper;

    /**
     * Volatile because the subscription code sets these fields and the delivery threads read them.
     */
    private volatile ReplyProvider replyProvider;
    private volatile String consumerTag;
    /**
     * Starts at creation, so a subscription that has not been used yet is not taken for a stale one.
     */
    private volatile long lastDeliveryTime = System.currentTimeMillis();

    @SuppressWarnings("unchecked")
    public DeliveryHandler(Handler<?, ?> handler, ObjectMapper objectMapper) {
        this.handler = (Handler<Object, Object>) handler;
        this.objectMapper = objectMapper;
    }

    /**
     * Handles one command and replies to it.
     *
     * @param consumerTag the tag of the consumer it arrived on (null over webstomp)
     * @param messageType the topic it arrived on
     * @param deliveryTag the broker's delivery tag (0 over webstomp)
     * @param replyTo where the reply goes; no reply is sent when it is null
     * @param correlationId passed back with the reply
     * @param body the JSON of the command
     * @throws IOException when the reply cannot be sent
     */
    public void onDelivery(String consumerTag, String messageType, long deliveryTag, String replyTo,
            String correlationId, byte[] body) throws IOException {
        // Set before parsing, so a command that fails still counts as a delivery.
        lastDeliveryTime = System.currentTimeMillis();
        LOGGER.debug("Delivery {} on {} (cTag {}), replyTo={}, correlationId={}", deliveryTag, messageType,
                consumerTag, replyTo, correlationId);
        Object reply;
        try {
            // A body that is not valid JSON for the command class lands in the catch below and
            // gets an error reply.
            Object command = objectMapper.readValue(body, handler.getCommandClass());
            reply = handler.handle(command);
        } catch (Exception e) {
            LOGGER.error("Command on {} failed", messageType, e);
            // String.valueOf turns a null message into the text "null", giving {"error":"null"}.
            reply = Collections.singletonMap("error", String.valueOf(e.getMessage()));
        }
        // The command has already run at this point; only the reply is skipped.
        if (replyTo == null) {
            LOGGER.warn("Command on {} has no reply-to; no reply sent", messageType);
            return;
        }
        // A failure to serialize or send comes out as IOException to the caller.
        replyProvider.reply(replyTo, correlationId, objectMapper.writeValueAsBytes(reply));
    }

    public void setReplyProvider(ReplyProvider replyProvider) {
        this.replyProvider = replyProvider;
    }

    public String getConsumerTag() {
        return consumerTag;
    }

    public void setConsumerTag(String consumerTag) {
        this.consumerTag = consumerTag;
    }

    public long getLastDeliveryTime() {
        return lastDeliveryTime;
    }

    @Override
    public String toString() {
        return "DeliveryHandler[" + handler.getCommandClass().getSimpleName() + ", cTag=" + consumerTag + "]";
    }
}
