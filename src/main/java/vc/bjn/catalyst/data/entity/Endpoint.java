package vc.bjn.catalyst.data.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.EndpointValidatePasscodes;
import vc.bjn.catalyst.common.enums.SignalingProtocol;

/**
 * A video endpoint on the enterprise's network, with what is needed to reach and control it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Endpoint {
    /**
     * Unknown JSON fields are ignored, but an enum value this version does not know still fails
     * the read.
     */
    private String name;
    /**
     * A host name or IP address, or a base URI with scheme.
     */
    private String address;
    private String username;
    private String password;
    /**
     * A null protocol counts as not SIP when a bridge is picked.
     */
    private SignalingProtocol signalingProtocol;
    /**
     * Read and written by constant name, as HOSTNAME or IP_ADDRESS.
     */
    private AddressStyle addressStyle;
    /**
     * Null when passcode validation is off.
     */
    private EndpointValidatePasscodes validatePasscodes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public SignalingProtocol getSignalingProtocol() {
        return signalingProtocol;
    }

    public void setSignalingProtocol(SignalingProtocol signalingProtocol) {
        this.signalingProtocol = signalingProtocol;
    }

    public AddressStyle getAddressStyle() {
        return addressStyle;
    }

    public void setAddressStyle(AddressStyle addressStyle) {
        this.addressStyle = addressStyle;
    }

    public EndpointValidatePasscodes getValidatePasscodes() {
        return validatePasscodes;
    }

    public void setValidatePasscodes(EndpointValidatePasscodes validatePasscodes) {
        this.validatePasscodes = validatePasscodes;
    }
}
