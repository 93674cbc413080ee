package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;

import org.w3c.dom.Document;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Sends XML commands to a Tandberg endpoint and fetches its state documents.
 */
public interface TandbergApiClient {

    /**
     * Sends one command document with the given client and returns the endpoint's response.
     */
    Document sendCommand(Client wsClient, Endpoint endpoint, Document commandEnvelope)
            throws ListenerServiceException.ExternalSystemException;

    /**
     * Sends one command document with a client of its own and returns the endpoint's response.
     */
    Document sendCommand(Endpoint endpoint, Document commandEnvelope)
            throws ListenerServiceException.ExternalSystemException;

    /**
     * Sends the command documents one after another, each after the previous response, and
     * returns the responses in the same order.
     */
    List<Document> sendCommandsSequential(Endpoint endpoint, List<Document> commandEnvelopes)
            throws ListenerServiceException.ExternalSystemException;

    /**
     * Sends all command documents at once and returns the responses in the order of the commands.
     */
    List<Document> sendCommandsParallel(Endpoint endpoint, List<Document> commandEnvelopes)
            throws ListenerServiceException.ExternalSystemException;

    /**
     * Fetches the state document at the given location, such as {@code /Status}.
     */
    Document fetchState(Client wsClient, Endpoint endpoint, String location)
            throws WebApplicationException, ProcessingException;
}
