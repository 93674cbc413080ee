/*
 * Sends XML command envelopes to an endpoint's /putxml resource and reads state from /getxml,
 * parsing each reply into a DOM Document. The injected endpointTargetFactory creates the HTTP
 * clients and addresses each endpoint. The sendCommand overload that takes a client does the work,
 * and the one-shot and sequential methods reuse it. The parallel method posts asynchronously to
 * the same resource.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.EndpointTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;

/**
 * Client for Tandberg endpoints (TC, TE and CE series), using the {@code /putxml} and {@code /getxml} XML API.
 */
@Component
@Profile(Profiles.DEFAULT)
public class TxasClient implements TandbergApiClient {

    /**
     * Supplies both the HTTP clients and the per-endpoint web targets.
     */
    @Autowired
    private EndpointTargetFactory endpointTargetFactory;

    /**
     * Uses the caller's client and leaves it open. An error status or transport failure is passed
     * through transformHttpException and rethrown as an ExternalSystemException.
     */
    @Override
    public Document sendCommand(Client wsClient, Endpoint endpoint, Document commandEnvelope)
            throws ListenerServiceException.ExternalSystemException {
        try {
            return endpointTargetFactory.forEndpoint(wsClient, endpoint)
                    .path("/putxml").request().post(Entity.entity(commandEnvelope, MediaType.TEXT_XML_TYPE), Document.class);
        } catch (WebApplicationException | ProcessingException e) {
            throw AbstractHttpDispatcher.transformHttpException(e, endpoint);
        }
    }

    @Override
    public Document sendCommand(Endpoint endpoint, Document commandEnvelope)
            throws ListenerServiceException.ExternalSystemException {
        // Opens a client for this single command and closes it once the reply is read or the call
        // fails.
        try (AutoCloseableClient wsClient = endpointTargetFactory.newAutoCloseableClient()) {
            return sendCommand(wsClient, endpoint, commandEnvelope);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<Document> sendCommandsSequential(final Endpoint endpoint, final List<Document> commandEnvelopes)
        throws ListenerServiceException.ExternalSystemException {
        // One client serves all envelopes in turn, so replies match input order. The first failure
        // propagates and drops the replies gathered so far, and an empty list sends nothing.
        final List<Document> responses = new ArrayList<>(commandEnvelopes.size());
        try (AutoCloseableClient wsClient = endpointTargetFactory.newAutoCloseableClient()) {
            for (final Document req : commandEnvelopes) {
                responses.add(sendCommand(wsClient, endpoint, req));
            }
        }
        return responses;
    }

    /** {@inheritDoc} */
    @Override
    public List<Document> sendCommandsParallel(final Endpoint endpoint, final List<Document> commandEnvelopes)
        throws ListenerServiceException.ExternalSystemException {
        // Every request is fired before any is awaited, so they run concurrently; replies are then
        // read in submission order.
        final List<Future<Document>> responseFutures = new ArrayList<>(commandEnvelopes.size());
        final List<Document> responses = new ArrayList<>(commandEnvelopes.size());

        try (AutoCloseableClient wsClient = endpointTargetFactory.newAutoCloseableClient()) {
            for (final Document req : commandEnvelopes) {
                responseFutures.add(endpointTargetFactory.forEndpoint(wsClient, endpoint).path("/putxml")
                    .request().async().post(Entity.entity(req, MediaType.TEXT_XML_TYPE), Document.class));
            }
            // Waiting inside the try keeps the shared client open until every reply is in. The
            // first failed or interrupted wait is translated and thrown, leaving later futures
            // unread.
            for (final Future<Document> future : responseFutures) {
                try {
                    responses.add(future.get());
                } catch (InterruptedException | ExecutionException e) {
                    throw AbstractHttpDispatcher.transformHttpException(e, endpoint);
                }
            }
        }
        return responses;
    }

    /** {@inheritDoc} */
    @Override
    public Document fetchState(final Client wsClient, final Endpoint endpoint, final String location)
        throws WebApplicationException, ProcessingException {
        // GETs /getxml with location as a query parameter on the caller's client. Exceptions are
        // not translated and reach the caller unchanged.
        return endpointTargetFactory.forEndpoint(wsClient, endpoint)
            .path("/getxml")
            .queryParam("location", location)
            .request().get(Document.class);
    }
}
