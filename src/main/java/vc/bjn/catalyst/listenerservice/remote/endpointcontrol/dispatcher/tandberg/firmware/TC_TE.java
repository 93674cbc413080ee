/*
 * Adapts F's strings to TC and TE firmware. It is recognised by a different xmlns value and uses
 * xCommand mute and unmute, which F's final setMicrophoneMuted picks up. It reads mute and call
 * state from Status.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware;

import org.w3c.dom.Element;

/**
 * Defines commands and status paths for Cisco TC and Cisco TE firmwares.
 * <p>
 * Note: There are minor differences in some responses between TC, TE and CE firmwares.
 */
public class TC_TE extends F {

    @Override
    public boolean isSupportedVersion(final Element statusEl) {
        final String namespace = statusEl.getAttribute("xmlns");
        return "http://www.tandberg.com/XML/CUIL/2.0".equals(namespace);
    }

    @Override
    public String disconnect() {
        return "xCommand Call DisconnectAll";
    }

    @Override
    public String mute() {
        return "xCommand Audio Microphones Mute";
    }

    @Override
    public String unmute() {
        return "xCommand Audio Microphones Unmute";
    }

    /**
     * Any Call element under Status counts as active, with no filter on a status attribute as in
     * F.
     */
    @Override
    public String isCallActive() {
        return "/t:Status/t:Call";
    }

    /**
     * Mute state lives under Status here, matching the true returned by
     * endpointStatusContainsMicrophoneMuteState. A Microphones node with Mute On means muted.
     */
    @Override
    public String isMicrophoneMuted() {
        return "/t:Status/t:Audio/t:Microphones[t:Mute/text() = 'On']";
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

    @Override
    public boolean endpointStatusContainsMicrophoneMuteState() {
        return true;
    }
}
