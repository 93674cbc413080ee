package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco;

import org.joda.time.Seconds;

/**
 * Options for the bookings pushed to a Cisco endpoint.
 */
public class CiscoBookingOptions {
    /**
     * How long before a meeting's start the endpoint offers to join it.
     */
    private final Seconds startBuffer;

    /**
     * Written as whole seconds into StartTimeBuffer. It must not be null, since createBookings
     * calls getSeconds() on it.
     */
    public CiscoBookingOptions(Seconds startBuffer) {
        this.startBuffer = startBuffer;
    }

    public Seconds getStartBuffer() {
        return startBuffer;
    }
}
