/*
 * Builds a NIST SIP stack once Spring supplies an SSLContext, configured with a TLS network layer
 * and a list of allowed TLS versions. It then opens UDP and TCP on 5060 and TLS on 5061 at the
 * local host address. The listening points share one SipProvider: the first one to bind creates
 * it, later ones are added to it, and registerListener attaches the listener to that same
 * provider. The message, header and address factories built in start are handed out through the
 * getters. close stops the stack and clears all four fields, so the getters return null
 * afterwards.
 */
package vc.bjn.catalyst.listenerservice.remote.sip;

import com.google.common.collect.ImmutableMap;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.stack.ClientAuthType;
import gov.nist.javax.sip.stack.SIPTransactionStack;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TooManyListenersException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.PeerUnavailableException;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.LocalHostResolver;
import vc.bjn.catalyst.listenerservice.config.Profiles;

/**
 * Implementation of {@code SipServer} that uses NIST's SIP framework.
 */
@Component
@Profile(Profiles.DEFAULT)
public class SipServerImpl implements SipServer, Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SipServerImpl.class);

    /**
     * ImmutableMap keeps insertion order, so UDP is bound first and, if it succeeds, creates the
     * provider that TCP and TLS then join.
     */
    private static final Map<String, Integer> LISTENING_PROTOCOLS_AND_PORTS =
        ImmutableMap.of(ListeningPoint.UDP, 5060,
                             ListeningPoint.TCP, 5060,
                             ListeningPoint.TLS, 5061);

    private SipStackExt sipStack;

    private MessageFactory messageFactory;

    private HeaderFactory headerFactory;

    private AddressFactory addressFactory;

    /**
     * Both flags default to false; TLSv1.2 is always enabled, and these only add older versions.
     */
    @Value("${security.server.sip.TLSv1:false}")
    private boolean enableTLSv1;

    @Value("${security.server.sip.TLSv1.1:false}")
    private boolean enableTLSv1_1;

    /**
     * Start the SIP server using the supplied {@code sslContext} for providing TLS.
     * @param sslContext the SSL context used by the TLS network layer
     */
    @Autowired
    public void start(final SSLContext sslContext) {
        final SipFactory sipFactory = getSipFactory();
        // This prefix makes the factory load the NIST implementation classes.
        sipFactory.setPathName("gov.nist");
        final Properties sipStackOptions = new NonStupidProperties();
        sipStackOptions.setProperty("javax.sip.STACK_NAME", SipStack.class.getName());
        sipStackOptions.setProperty("gov.nist.javax.sip.NETWORK_LAYER", TlsNetworkLayer.class.getName());
        // put is used because the value is an SSLContext object, and setProperty accepts only
        // strings.
        sipStackOptions.put(TlsNetworkLayer.SSL_CONTEXT_PROPERTY, sslContext);
        final List<String> enabledProtocols = new ArrayList<>();
        if (this.enableTLSv1) {
            enabledProtocols.add("TLSv1");
        }
        if (this.enableTLSv1_1) {
            enabledProtocols.add("TLSv1.1");
        }
        enabledProtocols.add("TLSv1.2");
        // With both flags true the value is "TLSv1,TLSv1.1,TLSv1.2"; with both false it is just
        // "TLSv1.2".
        sipStackOptions.put("gov.nist.javax.sip.TLS_CLIENT_PROTOCOLS", StringUtils.join(enabledProtocols, ","));

        try {
            this.sipStack = (SipStackExt) sipFactory.createSipStack(sipStackOptions);
            this.messageFactory = sipFactory.createMessageFactory();
            this.headerFactory = sipFactory.createHeaderFactory();
            this.addressFactory = sipFactory.createAddressFactory();
        }
        catch (final PeerUnavailableException e) {
            // Startup aborts here, so no listening points are opened and any factories not yet
            // created stay null.
            throw new IllegalStateException("Failed to initialize SIP stack", e);
        }
        // Must run after the stack exists, because it casts and calls through sipStack; Disabled
        // means TLS peers are not asked for client certificates.
        setClientAuth(ClientAuthType.Disabled);
        // The suites come from the JVM's default server socket factory, not from the injected
        // sslContext.
        enableDefaultCipherSuites();

        final String localHostAddress = LocalHostResolver.getHostAddress();
        // Each failed protocol is logged and skipped, so the server can end up listening on fewer
        // transports, or on none.
        for (final Map.Entry<String, Integer> transportProtocolAndPort : LISTENING_PROTOCOLS_AND_PORTS.entrySet()) {
            addListeningPoint(transportProtocolAndPort.getKey(), transportProtocolAndPort.getValue(), localHostAddress);
        }
    }


    @Override
    public MessageFactory getMessageFactory() {
        return this.messageFactory;
    }


    @Override
    public HeaderFactory getHeaderFactory() {
        return this.headerFactory;
    }


    @Override
    public AddressFactory getAddressFactory() {
        return this.addressFactory;
    }


    /**
     * The cast requires the stack to be the NIST SIPTransactionStack implementation that start
     * creates.
     */
    protected void setClientAuth(final ClientAuthType clientAuth) {
        ((SIPTransactionStack)this.sipStack).setClientAuth(clientAuth);
    }


    protected void enableDefaultCipherSuites() {
        final String[] defaultCipherSuites = ((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()).getDefaultCipherSuites();
        this.sipStack.setEnabledCipherSuites(defaultCipherSuites);
    }


    protected void addListeningPoint(final String transportProtocol, final Integer port, final String localHostAddress) {
        try {
            final ListeningPoint listeningPoint = this.sipStack.createListeningPoint(localHostAddress, port, transportProtocol);

            // Check if a SIP Provider already exists in the stack.  If not create one, 'registerListener' requires it
            final Iterator<SipProvider> sipProviders = this.sipStack.getSipProviders();
            // Only the first provider is ever used, which keeps every transport on a single
            // provider.
            if (sipProviders.hasNext()) {
                sipProviders.next().addListeningPoint(listeningPoint);
            }
            else {
                this.sipStack.createSipProvider(listeningPoint);
            }
            LOGGER.info("SIP redirection server listening on {} port {}", transportProtocol, port);
        }
        catch (final SipException | InvalidArgumentException e) {
            // Only this transport stays unbound; start carries on with the remaining protocols.
            LOGGER.warn("Failed to add listening point to SIP redirect server for transport protocol " + transportProtocol +
                        " on port " + port + ", skipping transport protocol. " +
                        "Avaya Scopia endpoints configured to dial with SIP over " + transportProtocol +
                        " will be unable to join scheduled meetings from the built-in calendar.", e);
        }
    }


    @Override
    public void registerListener(final SipListener listener) throws TooManyListenersException {
        // Check if a SIP Provider already exists in the stack.  If not, do nothing
        final Iterator<SipProvider> sipProviders = this.sipStack.getSipProviders();
        // Must run after start; if every listening point failed, no provider exists and the
        // listener is skipped with only a warning. Any TooManyListenersException comes from
        // addSipListener.
        if (sipProviders.hasNext()) {
            sipProviders.next().addSipListener(listener);
        }
        else {
            LOGGER.warn("No SIP Providers in the SIP Stack, possibly because the server is not listening " +
                        "on any ports. Not registering SIP Listener, and incoming SIP messages will be ignored.");
        }
    }


    @Override
    public void close() {
        // The null check lets close run safely after a failed start or a second time.
        if (this.sipStack != null) {
            this.sipStack.stop();
        }
        this.sipStack = null;
        this.messageFactory = null;
        this.headerFactory = null;
        this.addressFactory = null;
    }


    /**
     * Overridable hook; by default it returns the JAIN SIP singleton factory.
     */
    protected SipFactory getSipFactory() {
        return SipFactory.getInstance();
    }

}
