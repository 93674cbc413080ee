package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import com.google.common.collect.ImmutableList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.CE;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.CUIL;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.F;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.firmware.TC_TE;
import vc.bjn.helios.common.marshal.XmlUtils;

/**
 * A helper class to make creation of the different types of document elements easier
 * for Tandberg commands.
 */
public abstract class TandbergCommandsHelper {
  // Constants
  private static final Logger LOGGER = LoggerFactory.getLogger(TandbergCommands.class);
  /**
   * Marks the deepest element of a command document so that addMultilinePayload can find where to
   * attach a "body" element.
   */
  private static final String COMMAND_ATTR = "command";
  /**
   * Splits on runs of whitespace, and also just after a colon that is not followed by whitespace
   * and stands outside quotes (an even number of quotes follows it); for example
   * "Dial Number:1234" becomes "Dial", "Number:", "1234", while Name:"a:b" keeps "\"a:b\"" whole.
   */
  private static final Pattern ELEMENT_PATTERN =
      Pattern.compile("\\s+|((?<=:)(?!\\s)(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$))");

  /**
   * Order matters: the first implementation whose isSupportedVersion accepts the status root wins,
   * and the documents from buildAllVersionsOfCommand keep this order.
   */
  private static final List<CUIL> CUIL_IMPLS = ImmutableList.of(
      new CE(),
      new TC_TE(),
      new F()
  );

  /**
   * A single shared builder used by every call to buildDocument.
   */
  private static final DocumentBuilder BUILDER;

  static {
    try {
      BUILDER = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new RuntimeException(e);
    }
  }

  // Functions

  protected static CUIL getCUILImplementation(TandbergEndpointState endpointState) {
    // Throws if no implementation accepts the status root, so every method that takes an endpoint
    // state needs a status document fetched beforehand.
    Element statusRootEl = endpointState.status.getDocumentElement();

    for (CUIL cuilImpl : CUIL_IMPLS) {
      if (cuilImpl.isSupportedVersion(statusRootEl)) {
        return cuilImpl;
      }
    }

    // Only used in the log and exception text; it prefers the "version" attribute, then "xmlns",
    // then falls back to "unknown".
    String cuilVersionIdentifier;
    if (statusRootEl.hasAttribute("version")) {
      cuilVersionIdentifier = statusRootEl.getAttribute("version");
    } else if (statusRootEl.hasAttribute("xmlns")) {
      cuilVersionIdentifier = statusRootEl.getAttribute("xmlns");
    } else {
      cuilVersionIdentifier = "unknown";
    }

    LOGGER.error("Unsupported CUIL version for firmware version {}", cuilVersionIdentifier);
    throw new UnsupportedOperationException("Unsupported CUIL version for firmware version "
            + cuilVersionIdentifier);
  }

  /**
   * Returns null when the matched CUIL version has no mapping for this command, so callers must
   * handle a null document.
   */
  protected static Document buildCommand(CommandBuilderCallback commandBuilderCallback,
                                         TandbergEndpointState endpointState) {
    CUIL cuil = getCUILImplementation(endpointState);
    String command = commandBuilderCallback.getCommand(cuil);

    if (command != null) {
      return buildDocument(command);
    }

    return null;
  }

  /**
   * Identical command strings from different versions are built only once, so the list may be
   * shorter than the number of versions, and it is empty when no version maps the command.
   */
  protected static List<Document> buildAllVersionsOfCommand(
          CommandBuilderCallback commandBuilderCallback) {
    Map<String, Document> commandDocuments = new LinkedHashMap<>();

    for (CUIL cuil : CUIL_IMPLS) {
      String command = commandBuilderCallback.getCommand(cuil);

      // Some endpoints do not have a mapping for items that exist on others.
      // In this case the command will be null, so it must be skipped.
      if (command != null && !commandDocuments.containsKey(command)) {
        commandDocuments.put(command, buildDocument(command));
      }
    }

    return ImmutableList.copyOf(commandDocuments.values());
  }

  private static Document buildDocument(String commandString) {
    // A leading 'x' is trimmed from the command string before splitting; the first token decides
    // whether this is a configuration document, where the walk never moves back up the tree.
    Document d = BUILDER.newDocument();

    // Split the command string into tokens on whitespace and after colons
    String[] tokens = ELEMENT_PATTERN.split(
            StringUtils.trimLeadingCharacter(commandString, 'x'));
    boolean isConfigurationDocument = tokens.length > 0
            && "configuration".equalsIgnoreCase(tokens[0]);

    // Traverse the tokens and add them to the XML tree
    Node appendTarget = d;
    // While a colon pair or quotation is open, appendTarget is the text node holding the value
    // instead of an element.
    boolean isInColonPair = false;
    boolean isInQuotation = false;
    for (String token : tokens) {
      // If we're in a pair like "<element>:<value>"
      if (isInColonPair || isInQuotation) {
        // Send the whole unpaired value to the previous node
        // Traverse up only if not in a configuration doc
        // nor in pair like "<element>:<value>"

        // If this token is the start of a longform value (everything following the pairing)
        if (token.startsWith("\"")) {
          // It is an isInQuotation string, even if it's one word
          isInQuotation = true;
          // Only one leading quote is removed; a value that starts and ends in the same token,
          // such as "\"abc\"", is closed again a few lines below.
          token = StringUtils.trimLeadingCharacter(token, '"');
        }

        // If this token is the end of a string and is not an escaped quote character,
        // e.g. \"
        if (isInQuotation && token.endsWith("\"")
                && !token.endsWith("\\\"")) {
          // A token ending in an escaped quote, such as \", keeps the quotation open.
          isInQuotation = false;
          token = StringUtils.trimTrailingCharacter(token, '"');
        }

        // If not in a string, only need to apply the token
        // to the last element once (without the space)
        // so until then, in a colon pair is still true
        if (!isInQuotation) {
          isInColonPair = false;
        }

        // Append the text value to the element
        String oldText = appendTarget.getNodeValue();
        // Tokens of a quoted value are joined back with single spaces, so runs of whitespace
        // inside quotes shrink to one space.
        appendTarget.setNodeValue(oldText
                + (oldText.isEmpty() ? "" : " ")
                + token);

        // Move up a level (unless this is just a configuration doc
        // where no move up should ever happen)
        if (!isConfigurationDocument && !isInColonPair && !isInQuotation) {
          // Traverse up two parents because the last node is a text node
          appendTarget = appendTarget.getParentNode().getParentNode();
        }
        // Value tokens never create elements.
        continue;
      }

      // If this element name is followed by a value
      if (token.endsWith(":")) {
        isInColonPair = true;
        token = StringUtils.trimTrailingCharacter(token, ':');
      }

      // Add the XML element
      Element el = d.createElement(token);
      // Inside a configuration document each element nests under the previous one, because
      // appendTarget never moves back up.
      appendTarget.appendChild(el);

      // If this is a colon-paired element, add a text node to hold it's value
      if (isInColonPair) {
        // The empty text node becomes the target, so the next token is taken as this element's
        // value.
        appendTarget = d.createTextNode("");
        el.appendChild(appendTarget);
      } else {
        // Otherwise, append additional elements to the current one
        appendTarget = el;
      }
    }

    // If we are creating a command document, mark the last element
    // as being a command. This lets us know the level to append things
    // like the multi line body element to
    if (!isConfigurationDocument && appendTarget instanceof Element) {
      ((Element) appendTarget).setAttribute(COMMAND_ATTR, "True");
    }

    // When the walk ends on a text node, no element gets the command attribute.
    return d;
  }

  /**
   * As endpoints models can provide microphone mute status from different places, a condition
   * to determine whether we should check the configuration document or status document depending
   * on the context is needed.
   * <p>
   * Therefore, this method is used to determine the requirement of a configuration document.
   */
  public boolean doesEndpointStateRequireConfiguration(TandbergEndpointState endpointState) {
    // A configuration document is needed only when the matched version does not report the mute
    // state in its status.
    return !getCUILImplementation(endpointState).endpointStatusContainsMicrophoneMuteState();
  }

  /**
   * Expects that buildDocument marked an element with command="True"; get(0) fails if there is no
   * match, and a null command fails too.
   */
  protected static void addMultilinePayload(Document command, String payload) {
    Element commandEl = (Element) XmlUtils.findNodesByXPath(
            command, "//*[@command = 'True']", true).get(0);
    Element payloadEl = command.createElement("body");
    payloadEl.setTextContent(payload);
    commandEl.appendChild(payloadEl);
  }

  /**
   * Maps one CUIL version to its command string, or to null when that version has no such command.
   */
  public interface CommandBuilderCallback {
    String getCommand(CUIL cuil);
  }
}
