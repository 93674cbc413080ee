/*
 * Keeps one AMQP consumer alive for every topic that has registered a delivery handler.
 * startConsumerForQueue declares and binds a topic queue on the enterprise exchange, wraps the
 * handler in a TenaciousConsumer on its own channel, and records the result in two maps: topic to
 * handler and consumer tag to consumer. checkConsumers compares the two maps and passes each
 * problem to a ConsumerCheckActions strategy. One strategy repairs problems, one only reports
 * health, and one restarts consumers after a recovery. Connection events set connectTime and
 * recoveryInProgress, which the repair paths read to hold off for 30 seconds while a recovery
 * runs, and a forced close frame shuts the service down.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.amqp;

import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.impl.AMQImpl;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.ListenerServiceMain;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.listener.delivery.AbstractTenaciousConsumerManager;
import vc.bjn.catalyst.listenerservice.listener.delivery.ConnectionShutdownReasonParser;
import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.ReplyProvider;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionHolder;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;
import vc.bjn.catalyst.remote.amqp.AmqpEventHandler;

/**
 * The purpose of this class is to keep track of a {@link DeliveryHandler}
 * subscribed on a topic. When the {@link DeliveryHandler} exits unexpectedly,
 * the {@link TenaciousConsumer} polling underneath the delivery handler will
 * notify this manager that its queue consumption has been interrupted and that
 * it should be started again.
 */
@Component
@EnableScheduling
@Profile(Profiles.AMQP)
public class TenaciousConsumerManager extends AbstractTenaciousConsumerManager implements AmqpEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(TenaciousConsumerManager.class);

    /**
     * In milliseconds (30 s). Within this long after onRecoveryStarted, connection resets and
     * unhealthy-consumer restarts are skipped. After it, they go ahead even if the recovery flag
     * is still set.
     */
    private static final long RECOVERY_TIMEOUT = 30000;

    @Autowired
    private Provider<Channel> channelProvider;
    
    @Autowired
	private AmqpConnectionHolder connectionHolder;
    
    @Autowired
    private ConnectionShutdownReasonParser shutdownParser;

    @Value("${amqp.username}")
    private String amqpUsername;
    
    /**
     * Keyed by the tag the broker returned. Entries are removed only through
     * notifyConsumerCancelled or cancelAllConsumers, so a consumer cancelled without force stays
     * here.
     */
    protected Map<String, TenaciousConsumer> cTagToConsumerMap = new ConcurrentHashMap<>();
    /**
     * The set of topics that checkConsumers expects to have consumers. Starting a consumer again
     * for a topic overwrites that topic's handler entry.
     */
    protected Map<String, DeliveryHandler> topicToHandlerMap = new ConcurrentHashMap<>();
    /**
     * Start of the 8-minute grace period in checkConsumers. It is reset when the first consumer
     * starts on an empty map, and again on recovery and on connection replacement.
     */
    protected volatile long connectTime = System.currentTimeMillis();
    protected volatile long recoveryStartTime = 0;

	/**
	 * Set by onRecoveryStarted and cleared by onRecovery or onConnectionReplaced. Together with
	 * recoveryStartTime, it makes the repair paths back off.
	 */
	private volatile AtomicBoolean recoveryInProgress = new AtomicBoolean(false);

    @Override
    public void startConsumerForQueue(DeliveryHandler delegate, String topic) throws IOException {
        LOGGER.info("Starting consumer for topic {}", topic);
        // connectTime is reset only when no consumers exist yet. Because of this, the no-delivery
        // timeout counts from the first consumer and not from each restart.
        if (this.cTagToConsumerMap.isEmpty()) {
        	connectTime = System.currentTimeMillis();
        }
        // The new consumer owns this channel. If subscription fails, the channel is closed in the
        // catch block so it is not left open.
        Channel channel = channelProvider.get();
        String consumerTag;
        try {
            // At most 20 unacknowledged messages are prefetched on this channel, since deliveries
            // are consumed with manual acknowledgement (autoAck false below).
            channel.basicQos(20);
            String queueName = this.getQueue(topic, channel);
            TenaciousConsumer consumerWrapper = new TenaciousConsumer(channel, this, delegate, getExchangeName());
            delegate.setReplyProvider(consumerWrapper);
            consumerTag = AmqpConnectionParams.generateConsumerTag(consumerWrapper, queueName);
            // The broker may assign a different tag. The returned tag is the one stored on the
            // handler and used as the map key, so later lookups in checkConsumers match it.
            consumerTag = channel.basicConsume(queueName, false, consumerTag, true, false, null, consumerWrapper);
            delegate.setConsumerTag(consumerTag);
            cTagToConsumerMap.put(consumerTag, consumerWrapper);
            topicToHandlerMap.put(topic, delegate);
        } catch (Exception | Error e) {
            LOGGER.error("Got exception while trying to start consumer for topic {}", topic, e);
            try {
                channel.close();
            } catch (Throwable e2) {
                LOGGER.warn("Got exception closing channel after failed subscription", e2);
            }
            throw e;
        }
        LOGGER.info("Consuming started for topic {}, cTag is {}", topic, consumerTag);
    }

    private String getQueue(String topic, Channel channel) throws IOException {
        // The queue is named after the topic and declared non-durable, non-exclusive and
        // auto-delete.
        String queueName = channel.queueDeclare(topic, false, false, true,  null).getQueue();
        try {
            channel.queueUnbind(queueName, this.getExchangeName(), topic);
        } catch (IOException e) {
        	// A failed unbind is ignored; the queue is bound below either way.
        }
        channel.queueBind(queueName, this.getExchangeName(), topic);
        LOGGER.info("Created queue {}", queueName);
        return queueName;
    }

    protected String getExchangeName() {
        // The exchange is derived from the configured AMQP username, so every queue binds to that
        // one exchange.
        return AmqpConnectionParams.attendingExchangeForEnterprise(this.amqpUsername);
    }

    /**
     * Repair strategy used by the public checkConsumers(). Missing consumers are started,
     * unhealthy ones are cancelled and restarted, and check errors or a long silence reset the
     * connection. onComplete reports a clean check only when nothing changed and no error
     * occurred.
     */
    class ConsumerManagementActions implements ConsumerCheckActions {
		@Override
		public void onMissingCtag(String topic, DeliveryHandler handler)
				throws IOException {
			handleMissingConsumer(topic, handler);
		}
		@Override
		public void onMissingConsumer(String topic, DeliveryHandler handler)
				throws IOException {
			handleMissingConsumer(topic, handler);
		}
		@Override
		public void onUnhealthyConsumer(String topic, DeliveryHandler deliveryHandler,
				String cTag, TenaciousConsumer wrapper)
				throws IOException {
			handleUnhealthyConsumer(topic, deliveryHandler, cTag, wrapper);
		}
		@Override
		public void onDefunctConsumer(String cTag, TenaciousConsumer wrapper) { 
			// Defunct consumers get a graceful cancel first. Once the consumer reports it is
			// cancelled and more than 20000 ms have passed since its cancel time, removal is
			// forced. For example, a consumer cancelled 25 s ago is forced out, while one
			// cancelled 10 s ago is left until a later check.
			if (!wrapper.isCancelled()) { cancelConsumer(cTag, wrapper, false); } 
			else if (System.currentTimeMillis() - wrapper.getCancelTime() > 20000L) { cancelConsumer(cTag, wrapper, true); }
		}
		@Override
		public void onCheckingException() {
			restartConnection();
		}

		@Override
		public void onLongTimeout() {
			LOGGER.error("It has been excessively long since the last message was consumed by any consumer. Restarting connection.");
			restartConnection();
		}
		@Override
		public boolean onComplete(boolean errors) {
			return !errors;
		}
    }

	/**
	 * Probe strategy: it changes nothing and only records whether any missing, unhealthy, errored
	 * or timed-out state was seen. Defunct consumers do not count against health.
	 */
	private static final class HealthCheckActions implements ConsumerCheckActions {
		private volatile boolean isHealthy = true;

		@Override
		public void onMissingCtag(String topic, DeliveryHandler handler)
				throws IOException {
			isHealthy = false;
		}

		@Override
		public void onMissingConsumer(String topic, DeliveryHandler handler)
				throws IOException {
			isHealthy = false;
		}

		@Override
		public void onUnhealthyConsumer(String topic, DeliveryHandler deliveryHandler,
				String cTag, TenaciousConsumer wrapper)
				throws IOException {
			isHealthy = false;
		}

		@Override
		public void onDefunctConsumer(String cTag, TenaciousConsumer wrapper) {
			//no op
		}

		@Override
		public void onCheckingException() {
			isHealthy = false;
		}

		@Override
		public void onLongTimeout() {
			isHealthy = false;
		}
		
		public boolean isHealthy() {
			return isHealthy;
		}

		@Override
		public boolean onComplete(boolean errors) {
			return true;
		}
	}

	@Override
	public boolean isHealthy() {
		// A fresh instance is made for each call, so the flag starts healthy every time.
		HealthCheckActions actions = new HealthCheckActions();
		this.checkConsumers(actions);
		return actions.isHealthy();
	}
	
	@Override
	public boolean checkConsumers() {
		return this.checkConsumers(new ConsumerManagementActions());
	}

	/**
	 * Used after recovery or replacement. Defunct consumers are force-removed at once, and
	 * timeouts and check errors are ignored. Callers reset connectTime just before this, so the
	 * 8-minute long-timeout branch cannot fire here.
	 */
	private void restartConsumers() {
		this.checkConsumers(new ConsumerCheckActions() {
			@Override
			public void onMissingCtag(String topic, DeliveryHandler handler) throws IOException {
				handleMissingConsumer(topic, handler);
			}
			@Override
			public void onMissingConsumer(String topic, DeliveryHandler handler) throws IOException {
				handleMissingConsumer(topic, handler);
			}
			@Override
			public void onUnhealthyConsumer(String topic, DeliveryHandler deliveryHandler, String cTag, TenaciousConsumer wrapper) throws IOException {
				handleUnhealthyConsumer(topic, deliveryHandler, cTag, wrapper);
			}
			@Override
			public void onDefunctConsumer(String cTag, TenaciousConsumer wrapper) {
				cancelConsumer(cTag, wrapper, true);
			}
			@Override
			public void onCheckingException() { }
			@Override
			public void onLongTimeout() { }
			@Override
			public boolean onComplete(boolean errors) {
				return true;
			}
		});
	}

	/**
     * Make sure there is a consumer registered for each of the expected topics,
     * and report any missing, unhealthy or defunct consumers to the given actions.
     */
    private boolean checkConsumers(ConsumerCheckActions actions) {
    	// Works in three phases. The first is a global no-delivery timeout. The second is a
    	// per-topic check of tag, consumer, channel and staleness. The third is a sweep for
    	// consumers that no topic claims. The strategy's onComplete decides the return value,
    	// except on the early exits.
    	LOGGER.info("Checking consumer health.");
    	long latestDeliveryTime = 0;
    	boolean consumersChanged = false;
    	boolean errors = false;
    	Set<Entry<String, DeliveryHandler>> handlers = topicToHandlerMap.entrySet();
    	// With no handlers, onComplete's answer is ignored and the check counts as clean.
    	if (handlers.isEmpty()) {
    		LOGGER.info("No handlers registered yet. We're done for now.");
    		actions.onComplete(false);
    		return true; //then we have nothing to verify or complain about yet.
    	}
    	//if nothing has run for over 8 minutes, then we have a problem.
    	if (System.currentTimeMillis() - connectTime > 480000L) {
    	    // Finds the most recent delivery across all handlers. A handler that never delivered
    	    // contributes 0, which counts as older than 8 minutes.
    	    for (DeliveryHandler deliveryHandler : topicToHandlerMap.values()) {
    	        if (deliveryHandler.getLastDeliveryTime() > latestDeliveryTime) {
    	            latestDeliveryTime = deliveryHandler.getLastDeliveryTime();
    	        }
    	    }
    	    LOGGER.info("Latest delivery time is {}", latestDeliveryTime);
    	    // Example: if the connection is 10 minutes old and the newest delivery was 9 minutes
    	    // ago, 540000 > 480000, so onLongTimeout fires and the per-topic checks are skipped.
    	    if (System.currentTimeMillis() - latestDeliveryTime > 480000L) {
    	    	actions.onLongTimeout();
    	    	actions.onComplete(true);
    	    	return false;
    	    }
    	}
    	boolean thisCheckClean = true;
        try {
        	Set<String> validCtags = new HashSet<>();
        	for (Entry<String, DeliveryHandler> handler : handlers) {
            	String topic = handler.getKey();
                DeliveryHandler deliveryHandler = handler.getValue();
                String cTag = deliveryHandler.getConsumerTag();
                try {
	                if (cTag == null) {
	                    LOGGER.warn("Missing consumer tag for topic {}", topic);
	                    actions.onMissingCtag(topic, deliveryHandler);
	                    consumersChanged = true;
	                } else {
	                    TenaciousConsumer wrapper = cTagToConsumerMap.get(cTag);
	                    if (wrapper == null) {
	                        LOGGER.warn("Consumer with tag {} for topic {} not found", cTag, topic);
	                        actions.onMissingConsumer(topic, deliveryHandler);
	                        consumersChanged = true;
	                    } else {
	                        // A closed channel is reported as unhealthy. continue skips the
	                        // staleness test, but the finally block below still runs.
	                        if (!wrapper.getChannel().isOpen()) {
	                            LOGGER.warn("Consumer with tag {} for topic {} has a closed channel.", cTag, topic);
	                            actions.onUnhealthyConsumer(topic, deliveryHandler, cTag, wrapper);
	                            consumersChanged = true;
	                            continue;
	                        }
	                        // Each consumer must also have seen a delivery within 240000 ms (4
	                        // minutes), or it is reported as unhealthy.
	                        if (System.currentTimeMillis() - wrapper.getLastDeliveryTime() > 240000L) {
	                            LOGGER.warn("Consumer for topic {} with cTag{} has not received any messages in over {}ms.", topic, cTag, 240000);
	                            actions.onUnhealthyConsumer(topic, deliveryHandler, cTag, wrapper);
	                            consumersChanged = true;
	                        }
	                    }
	                }
                } finally {
                    // The tag is read again after the action ran, so a consumer the action just
                    // restarted is marked valid under its new tag. The replaced tag is left out,
                    // and the sweep below can then treat it as defunct.
                    validCtags.add(deliveryHandler.getConsumerTag());
                }
            }
            
            // Now sweep through and see if there were any consumers we never expected to exist.
            Set<String> knownCtags = new HashSet<String>(this.cTagToConsumerMap.keySet());
            knownCtags.removeAll(validCtags);
            for (String badCtag : knownCtags) {
                TenaciousConsumer badConsumer = this.cTagToConsumerMap.get(badCtag);
                // An entry can be removed between taking the snapshot and this lookup, so a
                // missing consumer is skipped.
                if (badConsumer != null) {
                    LOGGER.warn("Found defunct consumer with cTag {}.", badCtag);
                    actions.onDefunctConsumer(badCtag, badConsumer);
                }
            }
        } catch (IOException e) {
        	LOGGER.error("Got an exception during consumer check.", e);
            errors = true;
        	actions.onCheckingException();
		} finally {
			// The flag passed in is true when anything changed or failed. For the repair strategy
			// this makes a change-driven check return false.
			thisCheckClean = actions.onComplete(consumersChanged || errors);
		}
        LOGGER.info("Consumer health check completed.");
        return thisCheckClean;
    }

	private void restartConnection() {
		// Example: a recovery started 10 s ago means the reset is skipped. If it started 40 s ago
		// and the flag is still set, the reset goes ahead.
		if (this.recoveryInProgress.get() && (System.currentTimeMillis() - this.recoveryStartTime) < RECOVERY_TIMEOUT) {
			LOGGER.info("Connection reset requested, but recovery is in progress, so doing nothing for now.");
			return;
		}
		try {
			LOGGER.info("Initiating connection reset.");
			// Reset failures are logged and not rethrown, so a later check can try again.
			this.connectionHolder.resetConnection();
		} catch (IOException |TimeoutException | EncryptionException e) {
			LOGGER.error("Unexpected problem resetting connection", e);
		}
	}

    private void cancelAllConsumers() {
        LOGGER.info("Cancelling all consumers.");
        Set<Entry<String, TenaciousConsumer>> entrySet = cTagToConsumerMap.entrySet();
        // Each cancel is non-forced, so entries normally stay in the map. The clear below removes
        // them all, and the concurrent map allows removals during this loop.
        for (Entry<String, TenaciousConsumer> entry : entrySet) {
            cancelConsumer(entry.getKey(), entry.getValue(), false);
        }
        //Now clear out the map so that no canceled consumers remain
        cTagToConsumerMap.clear();
    }

    private void handleMissingConsumer(String topic, DeliveryHandler deliveryHandler) throws IOException {
        // The same handler object is reused; startConsumerForQueue gives it a new tag and replaces
        // its topic entry.
        startConsumerForQueue(deliveryHandler, topic);
    }

    private void handleUnhealthyConsumer(String topic, DeliveryHandler deliveryHandler, String cTag,
            TenaciousConsumer wrapper) throws IOException {
    	// Same 30-second recovery back-off as restartConnection; the consumer is left as it is for
    	// a later check.
    	if (this.recoveryInProgress.get() && (System.currentTimeMillis() - this.recoveryStartTime < RECOVERY_TIMEOUT)) {
    		LOGGER.info("Consumer {} on topic {} is unhealthy, but a recovery is in progress, so doing nothing for now.", cTag, topic);
    		return;
    	}
        // The old consumer is cancelled before the new one starts, so the old one is not left
        // consuming alongside it.
        cancelConsumer(cTag, wrapper, false);
        startConsumerForQueue(deliveryHandler, topic);
    }

    /**
     * Marks the consumer as cancelling, sends the cancel on a channel taken from the provider, and
     * always closes that channel. The map entry and the consumer's own channel are released only
     * when force is set or the cancel fails.
     */
    private void cancelConsumer(String cTag, TenaciousConsumer wrapper, boolean force) {
    	LOGGER.info("Cancelling consumer with cTag={}, force={}", cTag, force);
        wrapper.onCancelling();
        Channel channel = channelProvider.get();
        try {
            channel.basicCancel(cTag);
        } catch (Exception e) {
        	// Figure we might as well manually remove the consumer if it didn't work.
            LOGGER.warn("cTag {} has probably already been cancelled. Doing a forced removal.", cTag);
            // A failed cancel is treated as already cancelled, so the entry is removed below and
            // not left behind.
            force = true;
        } finally {
            try {
                channel.close();
            } catch (IOException | TimeoutException | AlreadyClosedException e) {
                LOGGER.error("Unexpected exception closing channel.", e);
            }
        }
        if (force) {
            this.notifyConsumerCancelled(wrapper, cTag);
        }
    }

    public void notifyCancelledConsumerStillRunning(TenaciousConsumer tenaciousConsumerWrapper, String consumerTag) {
        LOGGER.info("The consumer with cTag {}, which thought it was cancelled, has notified that it has received a message unexpectedly. Cancelling consumer.", consumerTag);
        // If the channel belongs to a dead connection, it is possible that we have a zombie running that needs to be killed.
        Channel channel = tenaciousConsumerWrapper.getChannel();
        Connection connection;
        // The consumer's connection is aborted only when it is still open and is not the holder's
        // active connection; the active connection is never aborted here.
        if (channel != null && ((connection = channel.getConnection()) != null) 
        		&& connection.isOpen() && connectionHolder.getActiveConnection() != connection) {
            LOGGER.info("This canceled consumer belongs to a different connection from the active one. "
            		+ "This shouldn't really happen. Aborting its connection.");
            // The argument is a timeout in milliseconds for the abort.
            connection.abort(20000); // This connection is dead to us.
        }
        // After any abort, a graceful cancel follows, so the consumer's map entry stays unless the
        // cancel fails.
        cancelConsumer(consumerTag, tenaciousConsumerWrapper, false);
    }

    public void notifyConsumerShutdown(ReplyProvider tenaciousConsumerWrapper, String consumerTag, ShutdownSignalException sig) {
        // The consumer argument is only logged; the decision rests on the shutdown signal alone.
        LOGGER.info("Shutdown signal was delivered for cTag {}, with the reason {}, isHardError={}, isInitiatedByApplication={}", consumerTag, sig.getReason(), sig.isHardError(), sig.isInitiatedByApplication());
        // handleConnectionClosure acts only on a connection-level close; a channel-level close ends there.
        this.handleConnectionClosure(sig);
    }
    
    public void notifyConsumerCancelled(TenaciousConsumer tenaciousConsumerWrapper, String consumerTag) {
        LOGGER.info("Consumer with cTag {} has notified that it has been cancelled.", consumerTag);
        // The entry is removed before the channel is closed, so the consumer is gone from the map
        // even if closing fails. An already-closed channel is an expected case.
        cTagToConsumerMap.remove(consumerTag);
        try {
            tenaciousConsumerWrapper.getChannel().close();
        } catch (AlreadyClosedException e) {
            LOGGER.warn("Defunct consumer's channel has already been closed for cTag {}.", consumerTag);
        } catch (IOException | TimeoutException e) {
            LOGGER.warn("Got an unexpected exception when trying to close defunct consumer channel for cTag {}.", consumerTag);
        }
    }

	@Override
	public void onConnectionFailure() {
	}

	@Override
	public synchronized void onRecovery() {
		LOGGER.info("A recovery has recently taken place. Checking that everything looks good.");
		this.recoveryInProgress.compareAndSet(true, false);
		this.connectTime = System.currentTimeMillis();
		this.restartConsumers();
	}

	@Override
	public void onConnectionReplaced() {
		LOGGER.info("The connection has recently been replaced. Restarting everything.");
		this.connectTime = System.currentTimeMillis();
		// Every map entry is cleared, so each handler's tag then finds no consumer, and
		// restartConsumers starts a fresh consumer for every topic.
		this.cancelAllConsumers();
		this.restartConsumers();
		this.recoveryInProgress.set(false);
	}

	@Override
	public void onConnectionShutdown(ShutdownSignalException cause) {
		LOGGER.info("Shutdown: message={}, reason={}", cause.getReference(), cause.getReason());
        handleConnectionClosure(cause);
	}

	private void handleConnectionClosure(ShutdownSignalException cause) {
		// Only a Connection.Close carries a close text; a connection lost otherwise (a broken
		// socket, a missed heartbeat) names no action.
		if (!(cause.getReason() instanceof AMQImpl.Connection.Close)) {
			return;
		}
		AMQImpl.Connection.Close close = (AMQImpl.Connection.Close) cause.getReason();
		String replyText = close.getReplyText();
		// The close text is parsed into an action. NONE means a normal termination; any other
		// action shuts the whole service down with the parsed reason.
		ConnectionShutdownReason reason = shutdownParser.parseDisconnectString(replyText);
		// If this connection shutdown is forced on our end,
		// then we need to handle that here.  If the connection
		// was shut down as part of a normal termination, then
		// no action is required.
		if (reason.getAction() != ConnectionForcedType.NONE) {
			LOGGER.info("Got a forced shutdown frame. Action={}, message={}", reason.getAction(), reason.getMessage());
			ListenerServiceMain.shutdown(reason);
		}
	}

	@Override
	public synchronized void onRecoveryStarted() {
        LOGGER.info("An automatic recovery has started.");
		// The start time is set even when the flag was already set, so the 30-second back-off
		// window restarts from the latest recovery start.
		this.recoveryInProgress.compareAndSet(false, true);
		this.recoveryStartTime = System.currentTimeMillis();
	}
}
