package vc.bjn.catalyst.remote.endpointcontrol.dialstring;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Builds the string an endpoint dials to join a meeting.
 */
public interface DialStringGenerator {

    /**
     * Builds the dial string for a meeting on the given bridge, written in the given dial style
     * with the bridge named as the address style asks.
     */
    String getDialString(String bridgeAddress, Meeting meeting, DialStyle dialStyle, AddressStyle addressStyle);

    /**
     * Builds the dial string the endpoint dials for the meeting, on the bridge chosen for that
     * endpoint and meeting.
     */
    String getDialStringForMeeting(Meeting meeting, Endpoint endpoint, DialStyle dialStyle);
}
