package vc.bjn.catalyst.common.enums;

/**
 * The protocol a dispatcher uses to control an endpoint.
 */
public enum ControlProtocol {
    /**
     * The constant name is the JSON value.
     */
    TANDBERG_HTTP
}
