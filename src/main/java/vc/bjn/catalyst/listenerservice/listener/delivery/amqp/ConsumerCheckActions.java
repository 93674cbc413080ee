package vc.bjn.catalyst.listenerservice.listener.delivery.amqp;

import java.io.IOException;

import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;

/**
 * What a consumer check does with each finding; the check itself only reports.
 */
public interface ConsumerCheckActions {

    /** The handler of the topic has no consumer tag. */
    void onMissingCtag(String topic, DeliveryHandler handler) throws IOException;

    /** The handler's consumer tag belongs to no known consumer. */
    void onMissingConsumer(String topic, DeliveryHandler handler) throws IOException;

    /** The consumer's channel is closed or it has had no delivery for too long. */
    void onUnhealthyConsumer(String topic, DeliveryHandler deliveryHandler, String cTag, TenaciousConsumer wrapper)
            throws IOException;

    /** A known consumer belongs to no handler. */
    void onDefunctConsumer(String cTag, TenaciousConsumer wrapper);

    /** The check itself failed. */
    void onCheckingException();

    /** No consumer has had a delivery for too long. */
    void onLongTimeout();

    /**
     * Called last in every check.
     *
     * @param errors whether anything was found or failed
     * @return the result of the check
     */
    boolean onComplete(boolean errors);
}
