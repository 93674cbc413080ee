package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware;

import org.w3c.dom.Element;

import vc.bjn.catalyst.common.enums.SignalingProtocol;

/**
 * Defines commands and status paths for different Tandberg firmwares.
 */
public interface CUIL {

    /**
     * Checks if the firmware version is supported.
     *
     * @param statusEl the {@code Status} element.
     * @return true if supported.
     */
    boolean isSupportedVersion(Element statusEl);

    /**
     * Returns the command for disconnecting any calls on the endpoint.
     *
     * @return disconnect command.
     */
    String disconnect();

    /**
     * Returns the command for dialing an address, using the specified protocol. If {@code signalingProtocol} is
     * null, no protocol is given in the command.
     *
     * @param address the address to call.
     * @param signalingProtocol the signaling protocol to use.
     * @return dial command.
     */
    String dial(String address, SignalingProtocol signalingProtocol);

    /**
     * Returns the command for muting.
     *
     * @return mute command.
     */
    String mute();

    /**
     * Returns the command for unmuting.
     *
     * @return unmute command.
     */
    String unmute();

    /**
     * Returns the command for setting the mute state.
     *
     * @param shouldMute true for muted state, and false for unmuted state.
     * @return mute or unmute command.
     */
    String setMicrophoneMuted(boolean shouldMute);

    /**
     * Gets the element which selects the call entry if active.
     *
     * @return the element selection.
     */
    String isCallActive();

    /**
     * Gets the element which selects true if microphones is muted.
     *
     * @return the element selection.
     */
    String isMicrophoneMuted();

    /**
     * Gets the path for the product id element.
     *
     * @return product id path.
     */
    String getProductId();

    /**
     * Gets the path for the software version element.
     *
     * @return software version path.
     */
    String getSoftwareVersion();

    /**
     * Gets the path for the software release date element.
     *
     * @return software release date path.
     */
    String getSoftwareReleaseDate();

    /**
     * Gets the path for the booking id element.
     *
     * @return booking id path.
     */
    String getBookingId();

    /**
     * Whether or not the endpoint's status section contains information about the microphone mute state.
     *
     * @return TRUE if Status section indicates whether the microphone is muted. FALSE if there is no information on
     *     the microphone state in the status section.
     */
    boolean endpointStatusContainsMicrophoneMuteState();

    /**
     * Create a command for removing the macro with the provided name.
     *
     * @param name macro name
     * @return the created command string
     */
    String removeMacro(String name);

    /** Returns the command string for listing the available macros. */
    String listMacros();

    /**
     * Create command for adding a hostname to the HTTP client allowed hostname list.
     *
     * @param allowedHostnamePattern the allowed hostname expression.
     * @return the command string.
     */
    String addHttpClientAllowedHostname(String allowedHostnamePattern);

    /** Returns a command for listing the currently allowed Hostnames for the HTTP client. */
    String getHttpClientAllowedHostnames();

    /**
     * Create command for setting the active state of a macro.
     * @param name macro name
     * @param shouldBeActive if the macro should be active
     * @return the created command string
     */
    String setMacroActive(String name, boolean shouldBeActive);

    /**
     * Create command for setting the name of a macro.
     * @param oldName old macro name
     * @param newName new macro name
     * @return the created command string
     */
    String setMacroName(String oldName, String newName);

    /**
     * Create a command for creating or updating a macro script.
     * @param name macro name.
     * @return the created command string
     */
    String createOrUpdateMacroScript(String name);

    /**
     * Create a command for setting the HTTP Client Mode.
     * @param shouldBeEnabled if the HTTP Client Mode should be disabled or enabled
     * @return the created command string
     */
    String setHttpClientEnabled(boolean shouldBeEnabled);

    /**
     * Create command for restarting the Macro runtime.
     * @return the created command string
     */
    String restartMacroRuntime();

    /** Returns a command for listing all trusted root certificate authorities. */
    String listTrustedRootCertificateAuthorities();

    /** Returns a command for adding a trusted root certificate authority. */
    String addTrustedRootCertificateAuthority();
}
