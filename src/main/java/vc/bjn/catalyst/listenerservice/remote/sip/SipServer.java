package vc.bjn.catalyst.listenerservice.remote.sip;

import java.util.TooManyListenersException;

import javax.sip.SipListener;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

/**
 * A SIP server: it receives SIP requests on its listening points, hands them to one registered
 * {@code SipListener}, and gives out the factories to build responses with.
 */
public interface SipServer {

    /**
     * Request handlers build the responses they return with these factories.
     */
    MessageFactory getMessageFactory();

    HeaderFactory getHeaderFactory();

    AddressFactory getAddressFactory();

    /**
     * @param listener the listener that receives the incoming requests
     * @throws TooManyListenersException if a listener is already registered
     */
    void registerListener(SipListener listener) throws TooManyListenersException;
}
