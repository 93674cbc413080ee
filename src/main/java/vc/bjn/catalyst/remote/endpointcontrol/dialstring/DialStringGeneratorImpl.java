/*
 * Builds the dial string an endpoint uses to join a meeting by choosing a pattern and filling in
 * its {meetingid}, {passcode} and {host} placeholders. getDialStringForMeeting looks up the bridge
 * host and passes it to getDialString. getDialString rewrites the host for Skype for Business and
 * MeetMe meetings. It then either takes a fixed per-vendor pattern from
 * overrideMultiVendorDialString or uses the dial style's own pattern. Only the dial-style path can
 * replace the host with its IP address, trying DNS first and a fixed fallback map second.
 */
package vc.bjn.catalyst.remote.endpointcontrol.dialstring;

import com.google.common.collect.ImmutableMap;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.common.BridgeSelectionService;
import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.helios.common.enums.MeetingType;

@Component
public class DialStringGeneratorImpl implements DialStringGenerator
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DialStringGeneratorImpl.class);

	/**
	 * Map of IP addresses to use in the event that DNS fails while resolving a bridge's address.
	 */
	private static final Map<String, InetAddress> FALLBACK_BRIDGE_IP_ADDRESSES = generateFallbackIpAddressMap();


	@Autowired
	private BridgeSelectionService bridgeSelectionService;

	@Override
	public String getDialString(String bridgeAddress, Meeting meeting, DialStyle dialStyle, AddressStyle addressStyle)
	{
		if (meeting == null)
		{
			return null;
		}
		String meetingId = meeting.getMeetingId();
		String passcode = meeting.getPasscode();
		MeetingType meetingType = meeting.getMeetingType();

		// Only null or "" counts as no passcode, so a whitespace-only passcode still selects the
		// with-passcode pattern. The meeting ID, by contrast, must contain at least one
		// non-whitespace character.
		final boolean meetingHasPasscode = !StringUtils.isEmpty(passcode);

		if (!StringUtils.hasText(meetingId))
		{
			return null;
		}

		// if this is a Skype for Business meeting, overwrite the bridge address
		if (meetingType == MeetingType.SKYPE_FOR_BUSINESS)
		{
			bridgeAddress = "meetings.example";

			// The ID is split once, at the first colon, so "abc:sip.h.example:5061" gives ID "abc"
			// and host "sip.h.example:5061". A non-empty Skype host on the dial style then
			// overrides both that host and the default one.
			final String[] meetingIdData = (meetingId != null ? meetingId : "").split(":", 2);
			if (meetingIdData.length > 1)
			{
				meetingId = meetingIdData[0];
				bridgeAddress = meetingIdData[1];
			}

			if (dialStyle != null && !StringUtils.isEmpty(dialStyle.getSkypeForBusinessHost()))
			{
				bridgeAddress = dialStyle.getSkypeForBusinessHost();
			}
		}
		else if (meetingType == MeetingType.MEETME && dialStyle != null && !StringUtils.isEmpty(dialStyle.getMeetMeHost()))
		{
			bridgeAddress = dialStyle.getMeetMeHost();
		}

		String dialString = null;

		if ((meetingType != null) && meetingType.isMultiVendor())
		{
			// A multi-vendor meeting takes the fixed vendor pattern when its dial style is a
			// built-in one or has no pattern for this meeting. A custom style with its own pattern
			// falls through to the general path below.
			if (BuiltInDialStyles.asList().contains(dialStyle) || !hasDialStringPattern(dialStyle, meetingHasPasscode, meetingType))
			{
				dialString = overrideMultiVendorDialString(bridgeAddress, meetingId, passcode, meetingHasPasscode, meetingType);
			}
		}

		// This path handles meetings that are not multi-vendor and custom multi-vendor styles.
		// Only here can the host be turned into an IP address.
		if (dialString == null)
		{
			if (AddressStyle.IP_ADDRESS.equals(addressStyle))
			{
				bridgeAddress = resolveAddressToIP(bridgeAddress);
			}

			final String dialStringPattern = getDialStringPattern(dialStyle, meetingHasPasscode, meetingType);

			dialString = replaceTemplateVariables(dialStringPattern, meetingId, passcode, bridgeAddress);
			LOGGER.info("Dial string generated for bridge {} with meetingId {} and dialStyle {}",
			            bridgeAddress, meetingId, dialStyle.getName());
		}

		return dialString;
	}

	@Override
	public String getDialStringForMeeting(Meeting meeting, Endpoint endpoint, DialStyle dialStyle)
	{
		// The bridge host depends on both the endpoint and the meeting. The endpoint also supplies
		// the address style that decides whether IP resolution happens.
		String bridgeAddress = bridgeSelectionService.lookupBridgeAddress(endpoint, meeting);

		return getDialString(bridgeAddress, meeting, dialStyle, endpoint.getAddressStyle());
	}

	/**
	 * The switch replaces the host for Zoom and WebEx but keeps the caller's host for Skype for
	 * Business. Any other multi-vendor type leaves the new DialStyle without patterns, so
	 * getDialStringPattern falls back to the built-in default ones.
	 */
	private String overrideMultiVendorDialString(String bridgeAddress, String meetingId, String passcode,
	                                             boolean meetingHasPasscode, MeetingType meetingType)
	{
		DialStyle dialStyle = new DialStyle();

		switch (meetingType)
		{
			case ZOOM:
				bridgeAddress = "zoomcrc.com";
				dialStyle.setId("ZOOM");
				dialStyle.setName("ZOOM");
				dialStyle.setFormatWithPasscode("{meetingid}.{passcode}@{host}");
				dialStyle.setFormatWithoutPasscode("{meetingid}@{host}");
				break;

			case WEBEX:
				bridgeAddress = "webex.com";
				dialStyle.setId("WEBEX");
				dialStyle.setName("WEBEX");
				dialStyle.setFormatWithPasscode("{meetingid}@{host}");
				dialStyle.setFormatWithoutPasscode("{meetingid}@{host}");
				break;

			case SKYPE_FOR_BUSINESS:
				dialStyle.setId("SKYPE_FOR_BUSINESS");
				dialStyle.setName("SKYPE_FOR_BUSINESS");

				// A host of "__meetingid__" means the meeting ID on its own is the whole dial
				// string.
				if (!StringUtils.isEmpty(bridgeAddress) && bridgeAddress.equals("__meetingid__"))
				{
					dialStyle.setFormatWithPasscode("{meetingid}");
					dialStyle.setFormatWithoutPasscode("{meetingid}");
				}
				else
				{
					dialStyle.setFormatWithPasscode("{meetingid}@{host};gruu;opaque=app:conf:focus:id:{passcode}");
					dialStyle.setFormatWithoutPasscode("{meetingid}@{host}");
				}
				break;

			default:
				break;

		}

		final String dialStringPattern = getDialStringPattern(dialStyle, meetingHasPasscode, meetingType);
		String dialString = replaceTemplateVariables(dialStringPattern, meetingId, passcode, bridgeAddress);
		LOGGER.info("Dial string generated for meetingType {} with meetingId {} and dialStyle {}", meetingType,
		            meetingId, dialStyle.getName());
		return dialString;
	}

	/**
	 * Attempts to resolve the given bridge address to an IP address, which will be returned as {@link
	 * InetAddress#getHostAddress()}, falling back to our internal FALLBACK_BRIDGE_IP_ADDRESSES map if DNS fails.
	 *
	 * @param bridgeAddress the bridge's address to convert
	 * @return the resolved IP address, a fallback IP address found for the bridge in our {@link
	 * #FALLBACK_BRIDGE_IP_ADDRESSES} map, or the bridge's address passed in if all else fails.
	 */
	private String resolveAddressToIP(String bridgeAddress)
	{
		String resolvedAddress;

		try
		{
			final InetAddress address = InetAddress.getByName(bridgeAddress);
			resolvedAddress = address.getHostAddress();
		}
		catch (UnknownHostException e)
		{
			final InetAddress fallbackAddress = FALLBACK_BRIDGE_IP_ADDRESSES.get(bridgeAddress);

			// DNS failed, so only a host spelled exactly like a key in the fallback map gets an
			// address.
			if (fallbackAddress != null)
			{
				resolvedAddress = fallbackAddress.getHostAddress();

				LOGGER.warn("Failed to resolve bridge address {} while generating dial string, falling back to {}. Check the DNS " +
						            "settings and resolver on your Listener Service's host.",
				            bridgeAddress, resolvedAddress
				);
			}
			else
			{
				// The hostname is returned unchanged, so the caller still receives a usable dial
				// target instead of null.
				resolvedAddress = bridgeAddress;

				LOGGER.error("Failed to resolve bridge address {} while generating dial string, and no fallback IP " +
						             "addresses were found, so returning {} despite the Endpoint being configured to use an IP " +
						             "address. Check the DNS settings and resolver on your Listener Service's host.",
				             bridgeAddress, resolvedAddress
				);
			}
		}

		return resolvedAddress;
	}

	/**
	 * Uses the same precedence as getDialStringPattern: the Skype format first, then the format
	 * matching the passcode state. It is null-safe and does not fall back to the built-in
	 * defaults, so false means the style would otherwise get default patterns.
	 */
	public boolean hasDialStringPattern(DialStyle dialStyle, boolean meetingHasPasscode, MeetingType meetingType)
	{
		if (meetingType == MeetingType.SKYPE_FOR_BUSINESS && dialStyle != null
				&& !StringUtils.isEmpty(dialStyle.getSkypeForBusinessFormat()))
		{
			return true;
		}
		if (meetingHasPasscode)
		{
			return dialStyle != null && !StringUtils.isEmpty(dialStyle.getFormatWithPasscode());
		}
		else
		{
			return dialStyle != null && !StringUtils.isEmpty(dialStyle.getFormatWithoutPasscode());
		}
	}

	/**
	 * Precedence is the Skype for Business format for those meetings, then the style's with- or
	 * without-passcode format, then the matching format from BuiltInDialStyles.getDefault(). So a
	 * style that defines only a with-passcode format still gets the default pattern for meetings
	 * without a passcode.
	 */
	private String getDialStringPattern(DialStyle dialStyle, boolean meetingHasPasscode, MeetingType meetingType)
	{
		if (meetingType == MeetingType.SKYPE_FOR_BUSINESS && !StringUtils.isEmpty(dialStyle.getSkypeForBusinessFormat()))
		{
			return dialStyle.getSkypeForBusinessFormat();
		}
		if (meetingHasPasscode)
		{
			return !StringUtils.isEmpty(dialStyle.getFormatWithPasscode()) ? dialStyle.getFormatWithPasscode() :
					BuiltInDialStyles.getDefault().getFormatWithPasscode();
		}

		return !StringUtils.isEmpty(dialStyle.getFormatWithoutPasscode()) ? dialStyle.getFormatWithoutPasscode() :
				BuiltInDialStyles.getDefault().getFormatWithoutPasscode();
	}

	/**
	 * The values are copied as they are, so a '$' or '\' in meeting ID, passcode or host stays
	 * literal; a null value leaves its placeholder in place.
	 */
	private String replaceTemplateVariables(String dialStringPattern, String meetingId, String passcode, String bridgeAddress)
	{
		return StringUtils.replace(StringUtils.replace(StringUtils.replace(dialStringPattern,
				"{meetingid}", meetingId), "{passcode}", passcode), "{host}", bridgeAddress);
	}

	/**
	 * Built once when the class loads, as an immutable map. Lookups match keys exactly, so any
	 * other spelling of a host, such as different letter case, gets no fallback.
	 */
	private static Map<String, InetAddress> generateFallbackIpAddressMap()
	{
		return ImmutableMap.<String, InetAddress>builder()
				.put("bridge.example", InetAddresses.forString("203.0.113.10"))
				.put("sip.bridge.example", InetAddresses.forString("203.0.113.11"))
				.put("a.bridge.example", InetAddresses.forString("203.0.113.12"))
				.put("bl1.q1.bridgedev.example", InetAddresses.forString("203.0.113.13"))
				.put("teams.bridge.example", InetAddresses.forString("203.0.113.14"))
				.put("teams.stage.example", InetAddresses.forString("203.0.113.15"))
				.build();
	}

}
