/*
 * Checks the dial strings built by the generator bean when Spring wires it with only the bridge
 * selection service. The tests cover the two built-in styles across signalling protocols and
 * meeting types. They also cover custom styles with a host override and a fallback, vendor meeting
 * types that use their own patterns unless the style is custom, and the IP address style, which
 * resolves the bridge name or falls back.
 */
package vc.bjn.catalyst.remote.endpointcontrol.dialstring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.common.BridgeSelectionService;
import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.helios.common.enums.MeetingType;

/**
 * Dial strings from the generator bean as Spring wires it with the bridge selection.
 */
class DialStringGeneratorImplTest {
    private static final DialStyle ANNEX_O = BuiltInDialStyles.ANNEX_O.dialStyle;
    private static final DialStyle IP_PLUS = BuiltInDialStyles.IP_PLUS.dialStyle;
    private static AnnotationConfigApplicationContext context;
    private static DialStringGenerator generator;

    @BeforeAll
    static void wire() {
        // Only these two classes are registered, so the generator gets its bridge hosts from
        // BridgeSelectionService and nothing else.
        context = new AnnotationConfigApplicationContext(DialStringGeneratorImpl.class, BridgeSelectionService.class);
        generator = context.getBean(DialStringGenerator.class);
    }

    @AfterAll
    static void close() {
        context.close();
    }

    @Test
    void builtInStylesOnTheBridgeForEndpointAndMeeting() {
        Endpoint sip = endpoint(SignalingProtocol.SIP, AddressStyle.HOSTNAME);
        Endpoint h323 = endpoint(SignalingProtocol.H323, AddressStyle.HOSTNAME);
        assertEquals("12345.6789@sip.bridge.example", generator.getDialStringForMeeting(meeting(MeetingType.MEETME, "12345", "6789"), sip, ANNEX_O));
        assertEquals("12345@bridge.example", generator.getDialStringForMeeting(meeting(MeetingType.MEETME, "12345", null), h323, ANNEX_O));
        // IP_PLUS writes host##id#passcode. This meeting type gets its own teams host.
        assertEquals("teams.bridge.example##12345#6789", generator.getDialStringForMeeting(meeting(MeetingType.TEAMS, "12345", "6789"), sip, IP_PLUS));
        // An empty passcode is treated like none, so no #passcode part is added.
        assertEquals("bridge.example##12345", generator.getDialStringForMeeting(meeting(MeetingType.MEETME, "12345", ""), h323, IP_PLUS));
    }

    @Test
    void customStylesWithHostOverridesAndDefaultFallback() {
        // The style has only a with-passcode pattern. Its meet-me host replaces the bridge.example
        // argument as {host}.
        DialStyle custom = style("{meetingid}*{passcode}@{host}", null);
        custom.setMeetMeHost("meet.example.org");
        assertEquals("12345*6789@meet.example.org", generator.getDialString("bridge.example", meeting(MeetingType.MEETME, "12345", "6789"), custom, AddressStyle.HOSTNAME));
        // no pattern without passcode: the default built-in one is used
        assertEquals("12345@meet.example.org", generator.getDialString("bridge.example", meeting(MeetingType.MEETME, "12345", null), custom, AddressStyle.HOSTNAME));
    }

    @Test
    void multiVendorMeetingsUseVendorPatternsUnlessTheStyleIsCustom() {
        // This meeting type with a built-in style ignores the bridge host and uses the vendor's
        // own domain and pattern.
        assertEquals("12345.6789@zoomcrc.com", generator.getDialString("bridge.example", meeting(MeetingType.ZOOM, "12345", "6789"), ANNEX_O, AddressStyle.HOSTNAME));
        // a copy equal to a built-in style counts as built in
        DialStyle annexOCopy = style(ANNEX_O.getFormatWithPasscode(), ANNEX_O.getFormatWithoutPasscode());
        annexOCopy.setId(ANNEX_O.getId());
        annexOCopy.setName(ANNEX_O.getName());
        assertEquals("12345@webex.com", generator.getDialString("bridge.example", meeting(MeetingType.WEBEX, "12345", "6789"), annexOCopy, AddressStyle.HOSTNAME));
        // A genuinely custom style wins over the vendor pattern and keeps the given bridge host.
        assertEquals("12345*6789@bridge.example", generator.getDialString("bridge.example", meeting(MeetingType.ZOOM, "12345", "6789"), style("{meetingid}*{passcode}@{host}", null), AddressStyle.HOSTNAME));
        assertEquals("123@conf.example.org;gruu;opaque=app:conf:focus:id:6789", generator.getDialString("bridge.example", meeting(MeetingType.SKYPE_FOR_BUSINESS, "123:conf.example.org", "6789"), IP_PLUS, AddressStyle.HOSTNAME));
    }

    @Test
    void ipAddressStyleResolvesTheBridgeOrFallsBack() {
        Meeting meeting = meeting(MeetingType.MEETME, "12345", null);
        assertEquals("12345@127.0.0.1", generator.getDialString("localhost", meeting, ANNEX_O, AddressStyle.IP_ADDRESS));
        // the reserved example names do not resolve: the fallback map has them, or the name stays
        assertEquals("12345@203.0.113.11", generator.getDialStringForMeeting(meeting, endpoint(SignalingProtocol.SIP, AddressStyle.IP_ADDRESS), ANNEX_O));
        // A name that neither resolves nor is in the fallback map is kept as given.
        assertEquals("12345@nobridge.example", generator.getDialString("nobridge.example", meeting, ANNEX_O, AddressStyle.IP_ADDRESS));
    }

    private static Endpoint endpoint(SignalingProtocol protocol, AddressStyle addressStyle) {
        Endpoint endpoint = new Endpoint();
        endpoint.setSignalingProtocol(protocol);
        endpoint.setAddressStyle(addressStyle);
        return endpoint;
    }

    /**
     * A null or empty passcode selects the without-passcode pattern in the tests above.
     */
    private static Meeting meeting(MeetingType type, String meetingId, String passcode) {
        Meeting meeting = new Meeting();
        meeting.setMeetingType(type);
        meeting.setMeetingId(meetingId);
        meeting.setPasscode(passcode);
        return meeting;
    }

    /**
     * The fixed name "custom" together with a null id makes the style count as custom unless the
     * id and name are set to a built-in's, as the copy of ANNEX_O does.
     */
    private static DialStyle style(String withPasscode, String withoutPasscode) {
        DialStyle style = new DialStyle();
        style.setName("custom");
        style.setFormatWithPasscode(withPasscode);
        style.setFormatWithoutPasscode(withoutPasscode);
        return style;
    }
}
