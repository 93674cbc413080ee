package vc.bjn.catalyst.listenerservice.listener.delivery.amqp;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.listener.AbstractListener;

/**
 * The listener over AMQP: its subscriptions are kept by {@link TenaciousConsumerManager}.
 */
@Component
@Profile(Profiles.AMQP)
public class AmqpListener extends AbstractListener {
}
