package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;

import org.springframework.beans.factory.annotation.Autowired;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.EndpointTargetFactory;

/**
 * Base of the dispatchers that control endpoints over HTTP.
 *
 * @param <S> the state fetched from an endpoint, which the state queries read
 */
public abstract class AbstractHttpDispatcher<S> {

    /**
     * Injected by Spring; subclasses use it to reach endpoints, and it stays null in an instance
     * built without Spring.
     */
    @Autowired
    protected EndpointTargetFactory endpointTargetFactory;

    /**
     * Dials the bridge address on the endpoint.
     */
    public abstract void dial(Endpoint endpoint, String bridgeAddress)
            throws ListenerServiceException.ExternalSystemException;

    /**
     * Ends the endpoint's calls.
     */
    public abstract void hangUp(Endpoint endpoint)
            throws ListenerServiceException.ExternalSystemException;

    /**
     * Reads endpointState, the result of fetchEndpointState for the same endpoint, so a caller can
     * fetch once and ask several state queries.
     */
    public abstract boolean isCallActive(Endpoint endpoint, Client client, S endpointState)
            throws ListenerServiceException.ExternalSystemException;

    /**
     * Returns what the endpoint tells of its active call (the booking id), or null.
     */
    public abstract String getCallActiveInfo(Endpoint endpoint, Client client, S endpointState)
            throws ListenerServiceException.ExternalSystemException;

    public abstract boolean isMicrophoneMuted(Endpoint endpoint, Client client, S endpointState)
            throws ListenerServiceException.ExternalSystemException;

    public abstract CallState getSystemDetails(Endpoint endpoint, Client client, S endpointState)
            throws ListenerServiceException.ExternalSystemException;

    /**
     * Unlike the state queries, this takes no client or fetched state.
     */
    public abstract void setMicrophoneMuted(Endpoint endpoint, boolean shouldBeMuted)
            throws ListenerServiceException.ExternalSystemException;

    /**
     * Sends the meetings to the endpoint's calendar.
     *
     * @return false when nothing was sent because the endpoint is in a call
     */
    public abstract boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings,
                                         boolean force)
            throws ListenerServiceException.ExternalSystemException;

    /**
     * Fetches the state the state queries read.
     */
    public abstract S fetchEndpointState(Endpoint endpoint, Client client)
            throws ListenerServiceException.ExternalSystemException;

    /**
     * The protocol this dispatcher speaks.
     */
    public abstract ControlProtocol getControlProtocol();

    /**
     * Turns a failure talking to an endpoint into the listener service's exception: an HTTP error
     * answer becomes an {@link ListenerServiceException.ExternalSystemResponseException}, a failure
     * to reach the endpoint an {@link ListenerServiceException.ExternalSystemException}. An
     * {@link ExecutionException} of an asynchronous request is judged by its cause.
     *
     * @param e        the failure
     * @param endpoint the endpoint that was being talked to
     * @return the exception for the caller to throw
     */
    public static ListenerServiceException.ExternalSystemException transformHttpException(Exception e,
                                                                                         Endpoint endpoint) {
        Throwable failure = e;
        // An asynchronous request's failure arrives wrapped; its cause decides the kind. An
        // ExecutionException without a cause falls through and is reported as a generic failure.
        if (e instanceof ExecutionException && e.getCause() != null) {
            failure = e.getCause();
        } else if (e instanceof InterruptedException) {
            // The interrupt flag is set again so code further up can still see the interruption
            // after it has been turned into an exception.
            Thread.currentThread().interrupt();
        }
        // A null endpoint is allowed and shows as "null" in the message.
        String name = endpoint == null ? null : endpoint.getName();
        if (failure instanceof WebApplicationException) {
            // Only the status goes into the message, e.g. "Endpoint X answered with HTTP status
            // 503".
            int status = ((WebApplicationException) failure).getResponse().getStatus();
            return new ListenerServiceException.ExternalSystemResponseException(
                    "Endpoint " + name + " answered with HTTP status " + status, failure);
        }
        if (failure instanceof ProcessingException) {
            return new ListenerServiceException.ExternalSystemException(
                    "Could not talk to endpoint " + name + ": " + failure.getMessage(), failure);
        }
        // Any other exception is reported with its toString, class name included.
        return new ListenerServiceException.ExternalSystemException(
                "Request to endpoint " + name + " failed: " + failure, failure);
    }
}
