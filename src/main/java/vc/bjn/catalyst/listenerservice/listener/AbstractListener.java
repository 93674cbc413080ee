package vc.bjn.catalyst.listenerservice.listener;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.handler.Handler;
import vc.bjn.catalyst.listenerservice.listener.delivery.AbstractTenaciousConsumerManager;
import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;

/**
 * Subscribes one {@link DeliveryHandler} per {@link Handler} bean, on the topic
 * {@code <listenerServiceId>.<command class simple name>}, through the consumer manager of the
 * transport in use.
 */
public abstract class AbstractListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractListener.class);

    /**
     * Milliseconds between attempts when a subscription cannot be made yet (broker unreachable).
     */
    private static final long RETRY_DELAY = 10000;

    @Autowired
    private List<Handler<?, ?>> handlers;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private AbstractTenaciousConsumerManager consumerManager;

    @Value("${listenerServiceId:}")
    private String listenerServiceId;

    /**
     * Starts every subscription and returns; the consumer manager keeps them alive afterwards.
     * A failure caused by an {@link EncryptionException} (a password that cannot be decrypted) is
     * thrown on; other failures are retried until the subscription is made.
     */
    public void listen() {
        for (Handler<?, ?> handler : handlers) {
            // With id "ls1" and command class StartCall, the topic is "ls1.StartCall".
            String topic = listenerServiceId + "." + handler.getCommandClass().getSimpleName();
            DeliveryHandler deliveryHandler = new DeliveryHandler(handler, objectMapper);
            // Retries the same topic until it is subscribed, so each later handler waits for it.
            while (true) {
                try {
                    consumerManager.startConsumerForQueue(deliveryHandler, topic);
                    break;
                } catch (Exception e) {
                    // Looks through the whole cause chain, and matches EncryptionException itself
                    // only, not its subclasses.
                    if (-1 != ExceptionUtils.indexOfThrowable(e, EncryptionException.class)) {
                        // Checked exceptions are wrapped because listen() declares none.
                        throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
                    }
                    LOGGER.error("Could not subscribe to {}; trying again in {} ms", topic, RETRY_DELAY, e);
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException e1) {
                        // An interrupt ends the whole loop: handlers not yet reached stay
                        // unsubscribed and nothing is logged as listening. The interrupt flag is
                        // restored for the caller.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
        LOGGER.info("Listening on {} topics", handlers.size());
    }
}
