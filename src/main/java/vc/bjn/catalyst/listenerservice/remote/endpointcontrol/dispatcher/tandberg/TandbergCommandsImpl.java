/*
 * Builds Tandberg/Cisco HTTP command documents and answers state queries by delegating each
 * operation to a CUIL firmware dialect. Command methods wrap one dialect call in a callback:
 * buildAllVersionsOfCommand asks every known dialect and needs no endpoint state, while
 * buildCommand picks the dialect matching the root of endpointState.status and throws
 * UnsupportedOperationException when none matches. Query methods take an XPath string from the
 * chosen dialect and evaluate it against the fetched status document, or the configuration
 * document for mute state. Callers must fill endpointState.status before any state-based call.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.CUIL;
import vc.bjn.helios.common.marshal.XmlUtils;

/**
 * The default implementation of TandbergCommands.
 *
 * This is done in an effort to handle firmware differences gracefully.
 */
@Component
@Profile(Profiles.DEFAULT)
public class TandbergCommandsImpl extends TandbergCommandsHelper implements TandbergCommands {
  @Override
  public List<Document> disconnect() {
    // Each dialect's command string becomes one document; dialects that return null are skipped
    // and identical strings collapse into a single document, so the list may hold fewer entries
    // than there are dialects.
    return buildAllVersionsOfCommand(new CommandBuilderCallback() {
      @Override
      public String getCommand(CUIL cuil) {
        return cuil.disconnect();
      }
    });
  }

  @Override
  public Document dial(final String address,
                       final SignalingProtocol signalingProtocol,
                       TandbergEndpointState endpointState) {
    // buildCommand returns null when the selected dialect has no dial mapping for this address and
    // protocol.
    return buildCommand(new CommandBuilderCallback() {
      @Override
      public String getCommand(CUIL cuil) {
        return cuil.dial(address, signalingProtocol);
      }
    }, endpointState);
  }

  @Override
  public List<Document> setMicrophoneMuted(final boolean shouldMute) {
    // Built for every dialect, like disconnect, because the firmware is not known here; the
    // dispatcher sends these sequentially.
    return buildAllVersionsOfCommand(new CommandBuilderCallback() {
      @Override
      public String getCommand(CUIL cuil) {
        return cuil.setMicrophoneMuted(shouldMute);
      }
    });
  }

  @Override
  public boolean isCallActive(TandbergEndpointState endpointState) {
    String xpathQuery = getCUILImplementation(endpointState).isCallActive();
    // Any matching node means a call is active; an empty result means no call.
    return !XmlUtils.findNodesByXPath(endpointState.status,
            xpathQuery, true).isEmpty();
  }

  @Override
  public boolean isMicrophoneMuted(TandbergEndpointState endpointState) {
    CUIL cuil = getCUILImplementation(endpointState);
    String xpathQuery = cuil.isMicrophoneMuted();
    // configuration is only fetched when doesEndpointStateRequireConfiguration is true, which is
    // the negation of this same flag, so the document chosen here is the one that was populated.
    Document muteStateDoc = cuil.endpointStatusContainsMicrophoneMuteState()
            ? endpointState.status : endpointState.configuration;
    return !XmlUtils.findNodesByXPath(muteStateDoc,
            xpathQuery, true).isEmpty();
  }

  @Override
  public CallState getSystemDetails(TandbergEndpointState endpointState) {
    CallState systemDetails = new CallState();

    // The dialect lookup is repeated for each field but always resolves from the same status root,
    // so all three queries use one dialect.
    String xpathQuery = getCUILImplementation(endpointState).getProductId();
    List<Node> list = XmlUtils.findNodesByXPath(endpointState.status,
            xpathQuery, true);
    // A missing node leaves the field null instead of failing the whole call.
    systemDetails.setSystemModelName(list.isEmpty() ? null : list.get(0).getTextContent());

    xpathQuery = getCUILImplementation(endpointState).getSoftwareVersion();
    list = XmlUtils.findNodesByXPath(endpointState.status,
            xpathQuery, true);
    systemDetails.setSoftwareVersion(list.isEmpty() ? null : list.get(0).getTextContent());

    xpathQuery = getCUILImplementation(endpointState).getSoftwareReleaseDate();
    list = XmlUtils.findNodesByXPath(endpointState.status,
            xpathQuery, true);
    systemDetails.setSoftwareReleaseDate(list.isEmpty() ? null : list.get(0).getTextContent());

    return systemDetails;
  }

  @Override
  public String getBookingId(TandbergEndpointState endpointState) {
    String xpathQuery = getCUILImplementation(endpointState).getBookingId();
    List<Node> list = XmlUtils.findNodesByXPath(endpointState.status,
            xpathQuery, true);
    // Only the first match's text is used; no match yields null.
    return list.isEmpty() ? null : list.get(0).getTextContent();
  }

  @Override
  public Document listMacros(TandbergEndpointState endpointState) {
    return buildCommand(new CommandBuilderCallback() {
      @Override
      public String getCommand(CUIL cuil) {
        return cuil.listMacros();
      }
    }, endpointState);
  }

  @Override
  public Document getHttpClientAllowedHostnames(TandbergEndpointState endpointState) {
    return buildCommand(new CommandBuilderCallback() {
      @Override
      public String getCommand(CUIL cuil) {
        return cuil.getHttpClientAllowedHostnames();
      }
    }, endpointState);
  }

  @Override
  public Document addHttpClientAllowedHostname(
          final String allowedHostnamePattern,
          TandbergEndpointState endpointState) {
    return buildCommand(new CommandBuilderCallback() {
      @Override
      public String getCommand(CUIL cuil) {
        // The hostname pattern is tokenized with the rest of the command string, so whitespace
        // inside it splits it into separate tokens unless the dialect wraps it in quotes.
        return cuil.addHttpClientAllowedHostname(allowedHostnamePattern);
      }
    }, endpointState);
  }

  @Override
  public Document createOrUpdateMacroScript(final String name,
                                            String scriptBody,
                                            TandbergEndpointState endpointState) {
    Document command = buildCommand(new CommandBuilderCallback() {
      @Override
      public String getCommand(CUIL cuil) {
        // Only the macro name goes into the command string; the script body is kept out of
        // tokenization so its whitespace and colons are not turned into elements.
        return cuil.createOrUpdateMacroScript(name);
      }
    }, endpointState);
    // Appends the script as a body child of the element buildDocument marked with command="True",
    // which is the deepest element the command path reached.
    addMultilinePayload(command, scriptBody);
    return command;
  }

  @Override
  public Document setMacroActive(final String name,
                                 final boolean shouldBeActive,
                                 TandbergEndpointState endpointState) {
    return buildCommand(new CommandBuilderCallback() {
      @Override
      public String getCommand(CUIL cuil) {
        // The dialect decides how the boolean is spelled in its command syntax.
        return cuil.setMacroActive(name, shouldBeActive);
      }
    }, endpointState);
  }

  @Override
  public Document setMacroName(final String oldName,
                               final String newName,
                               TandbergEndpointState endpointState) {
    return buildCommand(new CommandBuilderCallback() {
      @Override
      public String getCommand(CUIL cuil) {
        // Both names pass through the same whitespace and colon tokenization as any other command
        // argument.
        return cuil.setMacroName(oldName, newName);
      }
    }, endpointState);
  }

  @Override
  public Document removeMacro(final String name,
                              TandbergEndpointState endpointState) {
    return buildCommand(new CommandBuilderCallback() {
      @Override
      public String getCommand(CUIL cuil) {
        return cuil.removeMacro(name);
      }
    }, endpointState);
  }

  @Override
  public Document setHttpClientEnabled(final boolean shouldBeEnabled,
                                       TandbergEndpointState endpointState) {
    return buildCommand(new CommandBuilderCallback() {
      @Override
      public String getCommand(CUIL cuil) {
        return cuil.setHttpClientEnabled(shouldBeEnabled);
      }
    }, endpointState);
  }

  @Override
  public Document restartMacroRuntime(TandbergEndpointState endpointState) {
    return buildCommand(new CommandBuilderCallback() {
      @Override
      public String getCommand(CUIL cuil) {
        return cuil.restartMacroRuntime();
      }
    }, endpointState);
  }

  @Override
  public Document listTrustedRootCertificateAuthorities(TandbergEndpointState endpointState) {
    return buildCommand(new CommandBuilderCallback() {
      @Override
      public String getCommand(CUIL cuil) {
        return cuil.listTrustedRootCertificateAuthorities();
      }
    }, endpointState);
  }

  @Override
  public Document addTrustedRootCertificateAuthority(String pemCertificateContents,
                                                     TandbergEndpointState endpointState) {
    Document command = buildCommand(new CommandBuilderCallback() {
      @Override
      public String getCommand(CUIL cuil) {
        // The command takes no arguments; the certificate text travels only in the body element
        // added below.
        return cuil.addTrustedRootCertificateAuthority();
      }
    }, endpointState);
    // Placed under the command="True" element, so the multi-line PEM text keeps its line breaks
    // instead of being split into elements.
    addMultilinePayload(command, pemCertificateContents);
    return command;
  }
}
