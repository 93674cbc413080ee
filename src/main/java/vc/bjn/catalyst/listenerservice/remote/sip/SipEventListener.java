/*
 * Receives incoming SIP requests from the stack, picks the handler bean whose verb matches the
 * request method, and sends back whatever response that handler returns. After construction,
 * register() hands this listener to the SipServer, which attaches it to the stack's provider so
 * requests reach processRequest. A shared static counter gives each request an id, so the trace
 * lines for a request and its response can be paired. Response, timeout, I/O, transaction and
 * dialog events are ignored.
 */
package vc.bjn.catalyst.listenerservice.remote.sip;

import gov.nist.javax.sip.RequestEventExt;

import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.catalyst.listenerservice.remote.sip.handlers.SipRequestHandlerBean;

/**
 * An event handler to respond to events from the SIP service.
 */
@Component
@Profile(Profiles.DEFAULT)
public class SipEventListener implements SipListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(SipEventListener.class);

    /**
     * Shared by every instance and thread; the atomic counter hands out distinct ids without
     * locking, starting at 0.
     */
    private static final AtomicLong REQUEST_COUNTER = new AtomicLong();

    @Autowired
    private SipServer sipServer;

    /**
     * Spring injects every SipRequestHandlerBean bean here, and getRequestHandler scans them in
     * list order.
     */
    @Autowired
    private List<SipRequestHandlerBean> handlers;

    /**
     * Register this SIP listener with the {@code SipServer}.
     */
    @PostConstruct
    protected void register() {
        try {
            this.sipServer.registerListener(this);
        }
        catch (final TooManyListenersException e) {
            // Throwing from a @PostConstruct method fails bean creation, so the application does
            // not start without this listener registered.
            throw new IllegalStateException("While registering SipEventHandler to SipServer, another SipListener had " +
                                            "already been registered, and there can only be one listener registered.",
                                            e);
        }
    }


    @Override
    public void processRequest(final RequestEvent requestEvent) {
        // Taken once, before any logging, so the incoming and outgoing trace lines carry the same
        // id.
        final long requestId = getRequestId();

        // We use an extension that gives us the remote IP address.
        final String clientIpAddress = ((RequestEventExt)requestEvent).getRemoteIpAddress();
        final Request request = requestEvent.getRequest();
        final String requestMethod = request.getMethod();

        LOGGER.info("Received {} request from {}", requestMethod, clientIpAddress);
        LOGGER.trace("sip-incoming-{} << {}", requestId, request);
        // The provider that delivered the request; the response is sent back through it.
        final SipProvider source = (SipProvider) requestEvent.getSource();
        final SipRequestHandlerBean handler = getRequestHandler(requestMethod);
        // Stays null, and nothing is sent, when no handler matches or the handler returns null.
        Response response = null;

        if (handler != null) {
            response = handler.handleRequest(this.sipServer, request);
        }
        else {
            LOGGER.warn("Received unknown request " + requestMethod + ", ignoring");
        }

        if (response != null) {
            try {
                LOGGER.trace("sip-incoming-{} >> {}", requestId, response);
                source.sendResponse(response);
            }
            catch (final SipException e) {
                // A send failure is only logged; the request is not retried and no other reply is
                // attempted.
                LOGGER.error("Failed to send {} response to {}", response.getStatusCode(), clientIpAddress, e);
            }
        }
    }


    /**
     * Returns the first handler whose verb equals the method, ignoring case, or null if none does.
     * For example, "invite" matches a handler reporting INVITE. If two handlers share a verb, the
     * one earlier in the list wins.
     */
    private SipRequestHandlerBean getRequestHandler(final String requestMethod) {
        SipRequestHandlerBean handler = null;

        for (final SipRequestHandlerBean candidateHandler : this.handlers) {
            if (requestMethod.equalsIgnoreCase(candidateHandler.getRequestVerb())) {
                handler = candidateHandler;
                break;
            }
        }

        return handler;
    }





    @Override
    public void processResponse(final ResponseEvent responseEvent) {
        // NO-OP, we don't currently send any requests out
    }


    @Override
    public void processTimeout(final TimeoutEvent timeoutEvent) {
        // NO-OP, we don't currently send any requests out
    }


    @Override
    public void processIOException(final IOExceptionEvent exceptionEvent) {
        // NO-OP, default event stack handling is fine
    }


    @Override
    public void processTransactionTerminated(final TransactionTerminatedEvent transactionTerminatedEvent) {
        // NO-OP, don't need
    }


    @Override
    public void processDialogTerminated(final DialogTerminatedEvent dialogTerminatedEvent) {
        // NO-OP, we're stateless
    }

    /**
     * Get a monotone increasing ID for the request, for logging purposes.
     * @return the next request ID
     */
    protected static final long getRequestId() {
        // getAndIncrement returns the value before adding one, so ids run 0, 1, 2 and so on; past
        // Long.MAX_VALUE they wrap to negative numbers.
        return REQUEST_COUNTER.getAndIncrement();
    }

}
