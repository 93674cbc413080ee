/*
 * Builds in memory the XML bookings document for one Cisco endpoint, with a Booking element for
 * each meeting in list order. Each booking gets its times formatted in UTC, the start buffer taken
 * from the options, and a dial string that DialStringGenerator makes for this endpoint and dial
 * style. An empty meeting list gives a Bookings root with no children.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.remote.endpointcontrol.dialstring.DialStringGenerator;

/**
 * Builds the bookings document posted to a Cisco endpoint's {@code /bookingsputxml}: a
 * {@code Bookings} root with one {@code Booking} child per meeting.
 */
@Component
@Profile(Profiles.DEFAULT)
public class CiscoBookingsDocumentFactory {

    /**
     * ISO-8601 without milliseconds, in UTC, so times print with a Z offset whatever zone the
     * DateTime was in.
     */
    private static final DateTimeFormatter TIME_FORMAT = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();

    @Autowired
    private DialStringGenerator dialStringGenerator;

    /**
     * Each booking carries the meeting's id, title, start and end (UTC), the start buffer in
     * seconds, and the dial string for this endpoint with the endpoint's signaling protocol.
     */
    public Document createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings,
                                   CiscoBookingOptions options) {
        Document document = newDocument();
        Element bookings = document.createElement("Bookings");
        document.appendChild(bookings);

        // Bookings follow the order of the meetings list.
        for (Meeting meeting : meetings) {
            Element booking = document.createElement("Booking");
            appendText(booking, "Id", meeting.getId());
            appendText(booking, "Title", meeting.getTitle());
            // A null start or end gives an empty element, because format returns null and
            // appendText still adds the element.
            appendText(booking, "StartTime", format(meeting.getStart()));
            appendText(booking, "EndTime", format(meeting.getEnd()));
            // Whole seconds as a decimal number; for example a five-minute buffer is written as
            // "300".
            appendText(booking, "StartTimeBuffer", String.valueOf(options.getStartBuffer().getSeconds()));
            Element dial = document.createElement("Dial");
            appendText(dial, "Number", dialStringGenerator.getDialStringForMeeting(meeting, endpoint, dialStyle));
            // Protocol is left out when the endpoint has none; otherwise it is the enum constant's
            // name.
            if (endpoint.getSignalingProtocol() != null) {
                appendText(dial, "Protocol", endpoint.getSignalingProtocol().name());
            }
            booking.appendChild(dial);
            bookings.appendChild(booking);
        }
        return document;
    }

    private static String format(DateTime time) {
        return time == null ? null : TIME_FORMAT.print(time);
    }

    /**
     * A null text still adds an empty element, so every Booking has the same set of child
     * elements.
     */
    private static void appendText(Element parent, String name, String text) {
        Element element = parent.getOwnerDocument().createElement(name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // Only thrown when the factory cannot give a default builder; it is rethrown unchecked
            // so callers need no handling.
            throw new IllegalStateException(e);
        }
    }
}
