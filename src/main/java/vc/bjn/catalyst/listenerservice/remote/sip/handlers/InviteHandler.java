package vc.bjn.catalyst.listenerservice.remote.sip.handlers;

import gov.nist.core.Host;
import gov.nist.javax.sip.address.Authority;
import gov.nist.javax.sip.address.SipUri;

import java.text.ParseException;

import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.ContactHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import lombok.SneakyThrows;

import org.glassfish.jersey.uri.UriComponent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.remote.sip.SipServer;

/**
 * Handle an incoming SIP INVITE request.
 */
@Component
@Profile(Profiles.DEFAULT)
public class InviteHandler implements SipRequestHandlerBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(InviteHandler.class);


    /**
     * The SIP request method supported by this implementation.
     * @return the INVITE request method
     */
    @Override
    public String getRequestVerb() {
        return Request.INVITE;
    }


    /**
     * Handle a SIP INVITE request.
     * @param server the SIP server providing the message, header and address factories
     * @param request the incoming INVITE request
     * @return a redirect response pointing at the meeting
     */
    @Override
    public Response handleRequest(final SipServer server, final Request request) {
        try {
            LOGGER.info("Incoming SIP INVITE request for {}", request.getRequestURI());
            // 302 Moved Temporarily built from the request, so the Call-ID, CSeq, From and To headers
            // are copied from the INVITE.
            final Response response = server.getMessageFactory()
                                            .createResponse(Response.MOVED_TEMPORARILY, request);

            // Assumes the request URI is a SIP or SIPS URI; any other scheme fails the cast.
            final SipURI blueJeansMeetingSipUri = extractBlueJeansMeetingSipUri((SipURI) request.getRequestURI());
            LOGGER.info("Redirecting SIP client to {}", blueJeansMeetingSipUri);

            // Use a display name of "BlueJeans" on the contact address
            final Address bjnContactAddress = server.getAddressFactory().createAddress("BlueJeans", blueJeansMeetingSipUri);
            final ContactHeader contactHeader = server.getHeaderFactory().createContactHeader(bjnContactAddress);
            response.setHeader(contactHeader);
            // Set the display name of the TO header to "BlueJeans" as well.
            final ToHeader toHeader = (ToHeader) response.getHeader(ToHeader.NAME);
            // Changes the To header already in the response, which was copied from the request.
            toHeader.getAddress().setDisplayName("BlueJeans");

            return response;
        }
        catch (final ParseException e) {
            // Parse errors become unchecked, so no response is sent for the request.
            throw new RuntimeException(e);
        }
    }


    @SneakyThrows
    protected SipURI extractBlueJeansMeetingSipUri(final SipURI requestURI) {
        // Works on a clone so the request URI in the incoming request is not changed.
        final SipUri blueJeansMeeting = (SipUri) requestURI.clone();

        final String encodedBlueJeansAuthority = requestURI.getUser();
        // Decode twice to remove all the escaping
        final String blueJeansAuthority = UriComponent.decode(UriComponent.decode(encodedBlueJeansAuthority, UriComponent.Type.AUTHORITY),
                                                                              UriComponent.Type.AUTHORITY);

        //
        // Given a SIP URI with a user component and a host component (e.g. sip:blueJeansUser@blueJeansHost),
        // the requestURI will have a User of "blueJeansUser@blueJeansHost" and no Host (e.g. user="blueJeansUser@blueJeansHost").
        // We want to convert this to a user@host Authority, but since the requestURI may conform strictly
        // to spec and have user="blueJeansUser" and blueJeansHost="blueJeansHost",
        // we first examine the "User" to see if it can be split into two parts to reassemble the authority.
        //
        final String[] blueJeansUserInfoAndHost = blueJeansAuthority.split("@", 2);

        try {
            if (blueJeansUserInfoAndHost.length == 2) {
                // We expect this to throw a ParseException or IllegalArgumentException upon encountering an invalid or illegal piece of the URI.
                blueJeansMeeting.setUser(blueJeansUserInfoAndHost[0]);
                blueJeansMeeting.setHost(blueJeansUserInfoAndHost[1]);
            }
            else {
                // With no "@", the whole decoded user becomes the host and the user is set to
                // "meet".
                final Authority authority = blueJeansMeeting.getAuthority();
                authority.setUser("meet");
                authority.setHost(new Host(blueJeansUserInfoAndHost[0]));
                blueJeansMeeting.setAuthority(authority);
            }
        }
        catch (final ParseException | IllegalArgumentException e) {
            // Keep the URI as far as it could be rewritten
        }

        // On a parse failure this may still be the unchanged clone, so the redirect then points
        // back at the original URI.
        return blueJeansMeeting;
    }

}
