package vc.bjn.catalyst.common;

import org.springframework.stereotype.Service;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.helios.common.enums.MeetingType;

/**
 * Picks the bridge an endpoint dials for a meeting. It needs nothing, so it exists in every
 * profile, as the dial string generator that uses it does.
 */
@Service
public class BridgeSelectionService {
    static final String TEAMS_BRIDGE = "teams.bridge.example";
    static final String SIP_BRIDGE = "sip.bridge.example";
    static final String DEFAULT_BRIDGE = "bridge.example";

    /**
     * Teams meetings go to the Teams bridge whatever the endpoint; otherwise SIP endpoints get the
     * SIP bridge and all others the default one.
     */
    public String lookupBridgeAddress(Endpoint endpoint, Meeting meeting) {
        // The meeting type is checked before the endpoint, so a Teams meeting wins over the
        // endpoint's protocol. A null meeting or endpoint only skips its own check; with both null
        // the default bridge is returned.
        if (meeting != null && meeting.getMeetingType() == MeetingType.TEAMS) {
            return TEAMS_BRIDGE;
        }
        if (endpoint != null && endpoint.getSignalingProtocol() == SignalingProtocol.SIP) {
            return SIP_BRIDGE;
        }
        return DEFAULT_BRIDGE;
    }
}
