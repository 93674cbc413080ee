package vc.bjn.catalyst.listenerservice.remote.sip.handlers;

import javax.sip.message.Request;
import javax.sip.message.Response;

import vc.bjn.catalyst.listenerservice.remote.sip.SipServer;

/**
 * Handles the SIP requests of one method.
 */
public interface SipRequestHandlerBean {

    /**
     * @return the SIP request method handled, e.g. {@code INVITE}
     */
    String getRequestVerb();

    /**
     * @param server the SIP server providing the message, header and address factories
     * @param request the incoming request
     * @return the response to send, or {@code null} to send none
     */
    Response handleRequest(SipServer server, Request request);
}
