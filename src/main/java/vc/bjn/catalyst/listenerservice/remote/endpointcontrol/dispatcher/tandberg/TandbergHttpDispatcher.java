package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco.CiscoBookingOptions;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.cisco.CiscoBookingsDocumentFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.macro.CiscoMacroInstaller;

@Component
@Profile(Profiles.DEFAULT)
public class TandbergHttpDispatcher extends AbstractHttpDispatcher<TandbergEndpointState> {
  // Constants
  private static final Logger LOGGER = LoggerFactory.getLogger(TandbergHttpDispatcher.class);

  // Injected Properties
  @Autowired
  private TandbergCommands tandbergCommands;

  @Autowired
  private TandbergApiClient tandbergApiClient;

  @Autowired
  private CiscoBookingsDocumentFactory ciscoBookingsDocumentFactory;

  @Autowired
  private CiscoMacroInstaller macroInstaller;

  /**
   * Used as seconds for the booking options, with a default of 1500.
   */
  @Value("${dispatcher.tandberg.http.start_time_buffer:1500}")
  private int startBufferTime;

  /**
   * Dial the given bridge address
   *
   * @param endpoint      the endpoint to dial out on
   * @param bridgeAddress the bridge address to dial
   */
  @Override
  public void dial(Endpoint endpoint, String bridgeAddress)
          throws ListenerServiceException.ExternalSystemException {
    // The client is closed when the block ends; the state is fetched first so that an ongoing call
    // is never redialled.
    try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
      TandbergEndpointState endpointState = fetchEndpointState(endpoint, client);
      if (!tandbergCommands.isCallActive(endpointState)) {
        LOGGER.trace("not in a call, dialing...");
        Document command = tandbergCommands.dial(
                bridgeAddress, endpoint.getSignalingProtocol(), endpointState);

        // Send the dial command
        tandbergApiClient.sendCommand(client, endpoint, command);
      } else {
        // Dialling is skipped without error when the endpoint is already in a call.
        LOGGER.trace("in a call, skipping...");
      }
    }
  }

  /**
   * Hang up on the endpoint
   *
   * @param endpoint the endpoint to hang up
   */
  @Override
  public void hangUp(Endpoint endpoint)
          throws ListenerServiceException.ExternalSystemException {
    List<Document> commands = this.tandbergCommands.disconnect();
    // Every version of the disconnect command is sent in parallel without first fetching the
    // state, so the versions the endpoint does not understand are expected to fail.
    tandbergApiClient.sendCommandsParallel(endpoint, commands);
  }

  /**
   * Queries the endpoint to determine whether the endpoint is in an active call state.
   *
   * @param endpoint      the endpoint to inspect
   * @param client        the client to use to inspect the endpoint
   * @param endpointState the endpoint state
   * @return true if the endpoint is in a call, false otherwise
   */
  @Override
  public boolean isCallActive(Endpoint endpoint,
                              Client client,
                              TandbergEndpointState endpointState)
          throws ListenerServiceException.ExternalSystemException {
    return tandbergCommands.isCallActive(endpointState);
  }


  /**
   * Get the booking ID for the active call
   *
   * @param endpoint      the endpoint to inspect
   * @param client        the client to use to inspect the endpoint
   * @param endpointState the endpoint state
   * @return the booking ID, or null if none is found
   */
  @Override
  public String getCallActiveInfo(Endpoint endpoint,
                                  Client client,
                                  TandbergEndpointState endpointState) {
    return tandbergCommands.getBookingId(endpointState);
  }

  /**
   * Queries the endpoint to determine whether the endpoint has the microphone in an muted state.
   *
   * @param endpoint      the endpoint to inspect
   * @param client        the client to use to inspect the endpoint
   * @param endpointState the endpoint state
   * @return true if the microphone is muted, false otherwise
   */
  @Override
  public boolean isMicrophoneMuted(Endpoint endpoint, Client client,
                                   TandbergEndpointState endpointState)
          throws ListenerServiceException.ExternalSystemException {
    return tandbergCommands.isMicrophoneMuted(endpointState);
  }

  @Override
  public CallState getSystemDetails(Endpoint endpoint, Client client,
                                    TandbergEndpointState endpointState)
          throws ListenerServiceException.ExternalSystemException {
    return tandbergCommands.getSystemDetails(endpointState);
  }

  /**
   * Mutes or unmutes the microphone on the endpoint.
   *
   * @param shouldBeMuted The desired mute state of the microphone.
   * @param endpoint      the endpoint to set the microphone on
   */
  @Override
  public void setMicrophoneMuted(Endpoint endpoint,
                                 boolean shouldBeMuted)
          throws ListenerServiceException.ExternalSystemException {
    List<Document> commands = this.tandbergCommands.setMicrophoneMuted(shouldBeMuted);
    // Every version of the mute command is sent one after another.
    tandbergApiClient.sendCommandsSequential(endpoint, commands);
  }

  /**
   * Send a list of meetings to the endpoint to show on its calendar
   *
   * @param endpoint the endpoint ot push to
   * @param dialStyle the dial styles used in the meeting which may affect the url portion
   * @param meetings the list of meetings to send
   * @param force force endpoint to get the meetings even if they are in a call
   */
  @Override
  public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle,
                              List<Meeting> meetings, boolean force)
          throws ListenerServiceException.ExternalSystemException {
    try {
      try (AutoCloseableClient client = endpointTargetFactory.newAutoCloseableClient()) {
        TandbergEndpointState endpointState = fetchEndpointState(endpoint, client);
        // Don't push meetings when endpoint is in middle of a call
        if (!force && isCallActive(endpoint, client, endpointState)) {
          // Returns false without sending anything when a call is active, unless force is set.
          return false;
        }
        CiscoBookingOptions bookingOptions = new CiscoBookingOptions(
                Seconds.seconds(startBufferTime));
        // Create a booking request with this information to the endpoint
        Document bookings = ciscoBookingsDocumentFactory
                .createBookings(endpoint, dialStyle, meetings, bookingOptions);

        // Send the booking request
        LOGGER.info("Pushing {} meetings to {}.", bookings.getDocumentElement()
                .getChildNodes().getLength(), endpoint.getName());
        // A failure here leads to transformHttpException before the macro is installed, so the
        // macro is installed only after the bookings post has succeeded.
        endpointTargetFactory
                .forEndpoint(client, endpoint)
                .path("/bookingsputxml")
                .request()
                .header("User-Agent",
                        "BJR Http User Agent (compatible; MSIE 5.5; Windows NT 5.0)")
                .post(Entity.entity(bookings, MediaType.TEXT_XML_TYPE),
                        String.class);

        // The bookings were sent, so install the macro
        macroInstaller.installMacro(client, endpoint, endpointState, dialStyle);
      }
      // The client is closed before returning true.
      return true;
    } catch (WebApplicationException | ProcessingException e) {
      throw transformHttpException(e, endpoint);
    }
  }

  /**
   * Fetches the state for the endpoint.
   *
   * @param endpoint the endpoint to fetch the state of
   * @param client   the client to use to fetch the state
   * @return the endpoint state
   */
  @Override
  public TandbergEndpointState fetchEndpointState(Endpoint endpoint, Client client)
          throws ListenerServiceException.ExternalSystemException {
    // HTTP and processing failures from either fetch are turned into the listener service's
    // exception.
    try {
      TandbergEndpointState endpointState = new TandbergEndpointState();
      try {
        endpointState.status = tandbergApiClient.fetchState(client, endpoint, "/Status");
      } catch (BadRequestException e) {
        // Only a SAX "Premature end of file." cause triggers the fallback to /status.xml; any
        // other bad request is rethrown.
        if (e.getCause() instanceof SAXParseException
                && "Premature end of file.".equals(e.getCause().getMessage())) {
          // If the status response ends prematurely, fall back to
          // getting the status.xml document instead
          endpointState.status = endpointTargetFactory
                  .forEndpoint(client, endpoint)
                  .path("/status.xml")
                  .request()
                  .get(Document.class);
        } else {
          throw e;
        }
      }
      // This must run after the status is set, because choosing the CUIL version reads the status
      // document.
      if (this.tandbergCommands.doesEndpointStateRequireConfiguration(endpointState)) {
        // configuration stays null for versions that report the mute state in their status.
        endpointState.configuration = tandbergApiClient
                .fetchState(client, endpoint, "/Configuration");
      }
      return endpointState;
    } catch (WebApplicationException | ProcessingException e) {
      throw transformHttpException(e, endpoint);
    }
  }

  @Override
  public ControlProtocol getControlProtocol() {
    return ControlProtocol.TANDBERG_HTTP;
  }
}
