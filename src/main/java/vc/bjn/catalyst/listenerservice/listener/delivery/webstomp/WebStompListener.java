package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.listener.AbstractListener;
import vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection.WebStompSubscriptionManager;

/**
 * The listener over STOMP on WebSocket: its subscriptions are kept by
 * {@link WebStompSubscriptionManager}.
 */
@Component
@Profile(Profiles.WEBSTOMP)
public class WebStompListener extends AbstractListener {
}
