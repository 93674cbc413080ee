package vc.bjn.catalyst.common.enums;

/**
 * The call signaling protocol an endpoint dials with.
 */
public enum SignalingProtocol {
    SIP,
    /**
     * Anything other than SIP, H323 and null included, gets the default bridge.
     */
    H323
}
