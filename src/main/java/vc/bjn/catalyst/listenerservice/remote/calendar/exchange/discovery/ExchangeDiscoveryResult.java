package vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery;

import java.net.URI;

/**
 * The outcome of an Exchange autodiscover request: the EWS (SOAP) address found for the user.
 */
public class ExchangeDiscoveryResult {

    /**
     * Taken from the first EwsUrl element of the autodiscover answer, trimmed.
     */
    private final URI soapUri;

    public ExchangeDiscoveryResult(URI soapUri) {
        this.soapUri = soapUri;
    }

    public URI getSoapUri() {
        return soapUri;
    }
}
