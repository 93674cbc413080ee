package vc.bjn.catalyst.listenerservice.listener.delivery.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.ReplyProvider;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

/**
 * Consumes one queue on its own channel for a {@link DeliveryHandler}, acknowledges each message
 * after it was handled, sends the handler's replies, and tells the
 * {@link TenaciousConsumerManager} when it was cancelled or shut down.
 */
public class TenaciousConsumer extends DefaultConsumer implements ReplyProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(TenaciousConsumer.class);

    private final TenaciousConsumerManager manager;
    private final DeliveryHandler delegate;
    private final String exchangeName;

    /**
     * Volatile because the manager sets and reads these fields while deliveries run on the
     * channel's threads.
     */
    private volatile boolean cancelled = false;
    private volatile long cancelTime = 0;
    /**
     * Starts at creation, so a new consumer is not restarted before it had the chance of a delivery.
     */
    private volatile long lastDeliveryTime = System.currentTimeMillis();

    public TenaciousConsumer(Channel channel, TenaciousConsumerManager manager, DeliveryHandler delegate,
            String exchangeName) {
        super(channel);
        this.manager = manager;
        this.delegate = delegate;
        this.exchangeName = exchangeName;
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
            throws IOException {
        // Updated even for deliveries that are handed back, so a cancelled consumer still looks
        // active.
        lastDeliveryTime = System.currentTimeMillis();
        if (cancelled) {
            // Handed back to the queue for the consumer that replaces this one.
            getChannel().basicNack(envelope.getDeliveryTag(), false, true);
            manager.notifyCancelledConsumerStillRunning(this, consumerTag);
            return;
        }
        try {
            delegate.onDelivery(consumerTag, envelope.getRoutingKey(), envelope.getDeliveryTag(),
                    properties.getReplyTo(), properties.getCorrelationId(), body);
        } catch (IOException e) {
            LOGGER.error("Error processing delivery.", e);
            // The reply could not be sent after the command had run, so requeueing means the
            // command runs again on redelivery.
            getChannel().basicNack(envelope.getDeliveryTag(), false, true);
            return;
        }
        // Acked only once the reply is sent; until then the broker keeps the message for
        // redelivery.
        getChannel().basicAck(envelope.getDeliveryTag(), false);
    }

    @Override
    public void reply(String queueName, String correlationId, byte[] response) throws IOException {
        // The reply is persistent JSON carrying the request's correlation id, and is routed by
        // reply-to on the listener exchange.
        AMQP.BasicProperties properties = AmqpConnectionParams.persistentJSONBuilder()
                .correlationId(correlationId)
                .build();
        getChannel().basicPublish(exchangeName, queueName, properties, response);
    }

    @Override
    public void handleCancel(String consumerTag) {
        LOGGER.info("Consumer {} was cancelled by the broker", consumerTag);
        // A cancel by the broker and our own confirmed cancel both end up in the same
        // notification.
        manager.notifyConsumerCancelled(this, consumerTag);
    }

    @Override
    public void handleCancelOk(String consumerTag) {
        manager.notifyConsumerCancelled(this, consumerTag);
    }

    @Override
    public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
        manager.notifyConsumerShutdown(this, consumerTag, sig);
    }

    /**
     * Marks this consumer as being cancelled; deliveries after this are handed back.
     */
    public void onCancelling() {
        // cancelTime is written before the volatile flag, so a thread that sees cancelled == true
        // also sees this time.
        cancelTime = System.currentTimeMillis();
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public long getCancelTime() {
        return cancelTime;
    }

    public long getLastDeliveryTime() {
        return lastDeliveryTime;
    }
}
