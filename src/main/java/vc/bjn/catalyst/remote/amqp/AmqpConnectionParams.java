package vc.bjn.catalyst.remote.amqp;

import com.rabbitmq.client.AMQP;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.xml.bind.DatatypeConverter;

import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.LocalHostResolver;
import vc.bjn.catalyst.data.config.FromUUID;

public final class AmqpConnectionParams
{
	private AmqpConnectionParams()
	{
	}

	private static final String EXCHANGE_LISTENER = "catalyst.listener";

	public static final String EXCHANGE_ANALYTICS = "catalyst.analytics";

	/**
	 * Expiration is the time-to-live for each message, 60 * 1000 = 60000 ms; AMQP carries it as a
	 * string, hence MESSAGE_EXPIRATION below.
	 */
	public static final long MESSAGE_EXPIRATION_MILLIS = 60 * 1000; // 1 minute in millis

	public static final String MESSAGE_EXPIRATION = String.valueOf(MESSAGE_EXPIRATION_MILLIS);

	public static final String TOPIC_EXCHANGE = "topic";

	public static final int DELIVERY_MODE_PERSISTENT = 2;

	public static final int DELIVERY_MODE_NON_PERSISTENT = 1;

	/**
	 * Returns a fresh builder each call, so callers may add properties without affecting one
	 * another; messages are JSON, persistent (mode 2) and expire after one minute.
	 */
	public static AMQP.BasicProperties.Builder persistentJSONBuilder()
	{
		return new AMQP.BasicProperties.Builder()
				.contentType("application/json")
				.deliveryMode(DELIVERY_MODE_PERSISTENT)
				.expiration(MESSAGE_EXPIRATION);
	}

	public static String attendingExchangeForEnterprise(String enterpriseName)
	{
		// Enterprise name comes first, e.g. "acme" gives "acme$catalyst.listener".
		return enterpriseName + '$' + EXCHANGE_LISTENER;
	}

	/**
	 * Generates a "safe" queue name from the specified components, meaning characters that may not be available in
	 * a routing key will be replaced.
	 *
	 * @param components the components to join together for the queue's name
	 * @return the queue's name
	 */
	public static String generateQueueName(String... components)
	{
		/** AMQ queue name length  max allowed is 255 */
		String queuePrefix = getAmqpPrefix();
		String queueName = appendStringComponents(queuePrefix, components);
		// Names longer than 255 characters are cut to exactly the first 255.
		if (queueName.length() >= 256)
		{
			queueName = queueName.substring(0, 255);
		}
		return queueName;
	}

	private static String appendStringComponents(String prefix, String... components)
	{
		String result;

		if (components != null && components.length > 0)
		{
			// we'll use the "only alphanumeric" regex to strip out any characters that may not be legal in a routing key
			String suffix = StringUtils.arrayToDelimitedString(components, "_").replaceAll("[^a-zA-Z0-9]+", "_");
			// Each run of non-alphanumeric characters becomes one '_', e.g. components "a.b", "c"
			// join to "a_b_c" and give prefix + "-a_b_c".
			result = prefix + '-' + suffix;
		}
		else
		{
			// Null or no components leave the bare prefix.
			result = prefix;
		}

		return result;
	}

	/**
	 * Generate a consumer tag based on the components and the consumer's class name.
	 *
	 * @param consumer the consumer whose simple class name is part of the tag
	 * @param components the components to join together for the consumer tag
	 * @return the consumer tag
	 */
	public static String generateConsumerTag(Object consumer, String... components)
	{
		/** AMQ consumer tag length max is 255 */
		String consumerPrefix = getAmqpPrefix();
		// The simple class name is added after the prefix, so tags from different consumer classes
		// on one host differ.
		consumerPrefix = consumerPrefix + '-' + consumer.getClass().getSimpleName();
		String cTag = appendStringComponents(consumerPrefix, components);
		if (cTag.length() >= 256)
		{
			cTag = cTag.substring(0, 255);
		}
		return cTag;
	}

	/**
	 * Prefix is short host name, then hex MAC address if known, then current millis; the timestamp
	 * makes each call's result differ.
	 */
	private static String getAmqpPrefix()
	{
		String amqpPrefix = null;
		try
		{
			amqpPrefix = InetAddress.getLocalHost().getHostName();

			// use the first part only, if it looks like a FQDN
			int loc;
			// "host.domain.example" becomes "host".
			if ((loc = amqpPrefix.indexOf('.')) != -1)
			{
				amqpPrefix = amqpPrefix.substring(0, loc);
			}
		}
		catch (UnknownHostException e)
		{
			// An unresolvable local host falls back to a random-looking UUID string so the prefix
			// is never null.
			amqpPrefix = FromUUID.getUUID().toString();
		}

		// also include the MAC address
		byte[] localMacAddress = LocalHostResolver.getMacAddress();
		if (null != localMacAddress)
		{
			amqpPrefix = amqpPrefix + '_' + DatatypeConverter.printHexBinary(localMacAddress);
		}

		// lastly also include the current timestamp
		amqpPrefix = amqpPrefix + '_' + String.valueOf(System.currentTimeMillis());

		// final pass on the prefix to ensure it's "safe"
		amqpPrefix = amqpPrefix.replaceAll("[^a-zA-Z0-9]+", "_");
		return amqpPrefix;
	}
}
