package vc.bjn.catalyst.common.enums;

/**
 * How an endpoint wants the bridge named in its dial strings: by host name, or by the IP address
 * the host name resolves to.
 */
public enum AddressStyle {
    HOSTNAME,
    /**
     * The constant names are the JSON values, so renaming one changes what is read and written.
     */
    IP_ADDRESS
}
