package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Keeps one subscription per topic alive for a transport. The consumers are checked once a minute
 * and repaired by {@link #checkConsumers()}.
 */
public abstract class AbstractTenaciousConsumerManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTenaciousConsumerManager.class);

    /**
     * Subscribes the handler on the topic, with a queue named as the topic.
     */
    public abstract void startConsumerForQueue(DeliveryHandler delegate, String topic) throws IOException;

    /**
     * Checks every subscription and repairs what is wrong.
     *
     * @return true when nothing had to be repaired
     */
    public abstract boolean checkConsumers();

    /**
     * Checks every subscription without changing anything.
     */
    public abstract boolean isHealthy();

    /**
     * The first check runs a minute after start, and each later one a minute after the previous
     * one ended.
     */
    @Scheduled(initialDelay = 60000, fixedDelay = 60000)
    public void scheduledConsumerCheck() {
        try {
            // The result is dropped; only the repairs made during the check matter here.
            checkConsumers();
        } catch (RuntimeException e) {
            LOGGER.error("Consumer check failed", e);
        }
    }
}
