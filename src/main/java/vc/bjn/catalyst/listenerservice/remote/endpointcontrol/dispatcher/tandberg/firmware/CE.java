/*
 * Builds command strings and XPath expressions for CE firmware by overriding the TC_TE set, and
 * inherits dial, mute, unmute and the status-contains-mute flag from it. Its status paths carry no
 * t: namespace prefix, unlike the inherited TC_TE and F ones, so they match elements without that
 * prefix. It also supplies real macro, HTTP client and certificate commands where F returns null.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware;

import java.text.MessageFormat;

import org.w3c.dom.Element;

/**
 * Defines commands and status paths for Cisco CE firmwares.
 * <p>
 * Note: There are minor differences in some responses between TC, TE and CE firmwares.
 */
public class CE extends TC_TE {

    /**
     * Accepts the status element only when its apiVersion attribute parses as an integer of at
     * least 4: "4" or "7" pass and "3" fails. A missing or non-numeric value throws
     * NumberFormatException and is treated as unsupported.
     */
    @Override
    public boolean isSupportedVersion(final Element statusEl) {
        try {
            int apiVersion = Integer.parseInt(statusEl.getAttribute("apiVersion"));
            return apiVersion >= 4;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String disconnect() {
        return "xCommand Call Disconnect";
    }

    @Override
    public String isCallActive() {
        return "/Status/Call";
    }

    /**
     * Matches the Microphones node only when its Mute child reads On, so a non-empty result means
     * muted.
     */
    @Override
    public String isMicrophoneMuted() {
        return "/Status/Audio/Microphones[Mute/text() = 'On']";
    }

    @Override
    public String getProductId() {
        return "/Status/SystemUnit/ProductId/text()";
    }

    @Override
    public String getSoftwareVersion() {
        return "/Status/SystemUnit/Software/Version/text()";
    }

    @Override
    public String getSoftwareReleaseDate() {
        return "/Status/SystemUnit/Software/ReleaseDate/text()";
    }

    @Override
    public String getBookingId() {
        return "/Status/Conference/Call/BookingId/text()";
    }

    @Override
    public String removeMacro(final String name) {
        return MessageFormat.format("xCommand Macros Macro Remove Name:\"{0}\"", name);
    }

    @Override
    public String listMacros() {
        return "xCommand Macros Macro Get";
    }

    @Override
    public String addHttpClientAllowedHostname(final String allowedHostnamePattern) {
        return MessageFormat.format("xCommand HttpClient Allow Hostname Add Expression: \"{0}\"",
            allowedHostnamePattern);
    }

    @Override
    public String getHttpClientAllowedHostnames() {
        return "xCommand HttpClient Allow Hostname List";
    }

    /**
     * MessageFormat fills {0} with the verb and {1} with the quoted name. For example, name report
     * and true give xCommand Macros Macro Activate Name: "report".
     */
    @Override
    public String setMacroActive(final String name, final boolean shouldBeActive) {
        return MessageFormat.format("xCommand Macros Macro {0} Name: \"{1}\"",
            shouldBeActive ? "Activate" : "Deactivate", name);
    }

    @Override
    public String setMacroName(final String oldName, final String newName) {
        return MessageFormat.format("xCommand Macros Macro Rename Overwrite:True Name: \"{0}\" NewName: \"{1}\"",
            oldName, newName);
    }

    @Override
    public String createOrUpdateMacroScript(final String name) {
        return MessageFormat.format("xCommand Macros Macro Save Overwrite: True Name: \"{0}\"", name);
    }

    /**
     * Builds a configuration change rather than a command; false yields xConfiguration HttpClient
     * Mode: Off.
     */
    @Override
    public String setHttpClientEnabled(boolean shouldBeEnabled) {
        return MessageFormat.format("xConfiguration HttpClient Mode: {0}", shouldBeEnabled ? "On" : "Off");
    }

    @Override
    public String restartMacroRuntime() {
        return "xCommand Macros Runtime Restart";
    }

    @Override
    public String listTrustedRootCertificateAuthorities() {
        return "xCommand Security Certificates CA Show";
    }

    @Override
    public String addTrustedRootCertificateAuthority() {
        return "xCommand Security Certificates CA Add";
    }
}
