/*
 * Holds the base command strings and XPath expressions for the CUIL firmware family that TC_TE and
 * CE extend. dial and setMicrophoneMuted are final, so subclasses change their output only through
 * the mute and unmute strings and cannot change the dial format. Recognition rests on the Status
 * element's xmlns attribute. The t: prefix in every path has to be bound to that namespace by
 * whatever evaluates the XPath.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware;

import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.util.Map;

import org.w3c.dom.Element;

import vc.bjn.catalyst.common.enums.SignalingProtocol;

/**
 * Defines commands and status paths for Cisco F firmwares.
 */
public class F implements CUIL {

    /**
     * Maps the signaling protocol enum to the Protocol value used by dial; only SIP and H323 have
     * entries.
     */
    private static final Map<SignalingProtocol, String> SIGNALING_PROTOCOLS =
        ImmutableMap.of(
            SignalingProtocol.SIP, "SIP",
            SignalingProtocol.H323, "H323"
        );

    @Override
    public boolean isSupportedVersion(final Element statusEl) {
        final String namespace = statusEl.getAttribute("xmlns");
        return "http://www.tandberg.no/XML/CUIL/1.0".equals(namespace);
    }

    @Override
    public String disconnect() {
        return "xCommand ConferenceDisconnect";
    }

    /**
     * Without a protocol the Protocol part is left out. Address 1234 and null give xCommand Dial
     * Number:1234, while SIP gives xCommand Dial Number:1234 Protocol:SIP.
     */
    @Override
    public final String dial(final String address, final SignalingProtocol signalingProtocol) {
        if (signalingProtocol == null) {
            return MessageFormat.format("xCommand Dial Number:{0}", address);
        }
        return MessageFormat.format("xCommand Dial Number:{0} Protocol:{1}", address, SIGNALING_PROTOCOLS.get(signalingProtocol));
    }

    /**
     * Muting here is a configuration change of microphone mode rather than a command, which is why
     * isMicrophoneMuted reads the Configuration tree.
     */
    @Override
    public String mute() {
        return "xConfiguration Audio Microphones Mode: Off";
    }

    @Override
    public String unmute() {
        return "xConfiguration Audio Microphones Mode: On";
    }

    @Override
    public final String setMicrophoneMuted(final boolean shouldMute) {
        return shouldMute ? mute() : unmute();
    }

    /**
     * Selects Call elements whose status attribute is anything but Disconnected, so an empty
     * result means no active call.
     */
    @Override
    public String isCallActive() {
        return "/t:Status/t:Call[@status != 'Disconnected']";
    }

    @Override
    public String isMicrophoneMuted() {
        return "/t:Configuration/t:Audio/t:Microphones[t:Mode/text() = 'Off']";
    }

    @Override
    public String getProductId() {
        return "/t:Status/t:SystemUnit/t:ProductId/text()";
    }

    @Override
    public String getSoftwareVersion() {
        return "/t:Status/t:SystemUnit/t:Software/t:Version/text()";
    }

    @Override
    public String getSoftwareReleaseDate() {
        return "/t:Status/t:SystemUnit/t:Software/t:ReleaseDate/text()";
    }

    @Override
    public String getBookingId() {
        return "/t:Status/t:Conference/t:Site/t:BookingId/text()";
    }

    /**
     * False because mute state for this firmware is found under Configuration, not Status.
     */
    @Override
    public boolean endpointStatusContainsMicrophoneMuteState() {
        return false;
    }

    /**
     * This and the remaining builders return null, so callers get no command for this firmware.
     * TC_TE inherits them unchanged and CE overrides all of them.
     */
    @Override
    public String removeMacro(String name) {
        return null;
    }

    @Override
    public String listMacros() {
        return null;
    }

    @Override
    public String addHttpClientAllowedHostname(String allowedHostnamePattern) {
        return null;
    }

    @Override
    public String getHttpClientAllowedHostnames() {
        return null;
    }

    @Override
    public String setMacroActive(String name, boolean shouldBeActive) {
        return null;
    }

    @Override
    public String setMacroName(String oldName, String newName) {
        return null;
    }

    @Override
    public String createOrUpdateMacroScript(String name) {
        return null;
    }

    @Override
    public String setHttpClientEnabled(boolean shouldBeEnabled) {
        return null;
    }

    @Override
    public String restartMacroRuntime() {
        return null;
    }

    @Override
    public String listTrustedRootCertificateAuthorities() {
        return null;
    }

    @Override
    public String addTrustedRootCertificateAuthority() {
        return null;
    }
}
