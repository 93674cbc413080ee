package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.List;

import org.w3c.dom.Document;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.message.result.CallState;

/**
 * This interface defines the list of commands available
 * to be sent on an endpoint using the Tandberg_Http dispatcher.
 */
public interface TandbergCommands {
  // Basic call commands
  /**
   * Gets the XML documents which disconnect the endpoint.
   * <p>
   * This is a list of commands rather than a single command because the command is
   * built for every supported CUIL version, so that all of them can be sent without
   * knowing the firmware of the endpoint.
   */
  List<Document> disconnect();

  /**
   * Gets the XML document which dials the provided address using the provided protocol.
   */
  Document dial(String address,
                SignalingProtocol signalingProtocol,
                TandbergEndpointState endpointState);

  /**
   * Gets the list of XML documents to set the mute state of the microphone
   * based on the provided boolean.
   * <p>
   * This is a list of commands rather than a single command because the command is
   * built for every supported CUIL version.
   */
  List<Document> setMicrophoneMuted(boolean shouldBeMuted);

  // Information commands
  /**
   * Gets a boolean value representing whether or not there is an active
   * call on the endpoint.
   */
  boolean isCallActive(TandbergEndpointState endpointState);

  /**
   * Gets a boolean value representing whether or not the microphone is muted.
   */
  boolean isMicrophoneMuted(TandbergEndpointState endpointState);

  /**
   * Gets a CallState object containing the system model name, software version
   * and software release date of the endpoint.
   */
  CallState getSystemDetails(TandbergEndpointState endpointState);

  /**
   * Gets the booking Id of the active call on this endpoint.
   */
  String getBookingId(TandbergEndpointState endpointState);


  // Macro commands
  Document listMacros(TandbergEndpointState endpointState);

  /**
   * Returns a command for the single CUIL version matched from the endpoint's status document; it
   * is null if that version has no mapping for the command.
   */
  Document getHttpClientAllowedHostnames(TandbergEndpointState endpointState);

  Document addHttpClientAllowedHostname(String allowedHostname,
                                        TandbergEndpointState endpointState);

  /**
   * The script text is attached as a "body" element under the element marked as the command, so
   * the version's command string must produce a command document.
   */
  Document createOrUpdateMacroScript(String macroName,
                                     String macroScriptText,
                                     TandbergEndpointState endpointState);

  Document setMacroActive(String macroName,
                          boolean shouldBeActive,
                          TandbergEndpointState endpointState);

  Document setMacroName(String oldName,
                        String newName,
                        TandbergEndpointState endpointState);

  Document removeMacro(String macroName,
                       TandbergEndpointState endpointState);

  Document setHttpClientEnabled(boolean shouldBeEnabled,
                                TandbergEndpointState endpointState);

  /**
   * As endpoints models can provide microphone mute status from different places, a condition
   * to determine whether we should check the configuration document or status document depending
   * on the context is needed.
   * <p>
   * Therefore, this method is used to determine the requirement of a configuration document.
   */
  boolean doesEndpointStateRequireConfiguration(TandbergEndpointState endpointState);

  /**
   * Built only for the CUIL version matched from the endpoint state, so it throws when that
   * version is unsupported.
   */
  Document restartMacroRuntime(TandbergEndpointState endpointState);

  Document listTrustedRootCertificateAuthorities(TandbergEndpointState endpointState);

  /**
   * The certificate contents go into a "body" element under the command element, just as a macro
   * script body does.
   */
  Document addTrustedRootCertificateAuthority(String certificateContents,
                                              TandbergEndpointState endpointState);
}
