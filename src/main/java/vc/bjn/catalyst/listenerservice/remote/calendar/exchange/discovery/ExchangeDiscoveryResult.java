package vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery;

import java.net.URI;

/**
 * The outcome of an Exchange autodiscover request: the EWS (SOAP) address found for the user.
 */
public class ExchangeDiscoveryResult {

    private URI soapUri;

    public ExchangeDiscoveryResult() {
    }

    public ExchangeDiscoveryResult(URI soapUri) {
        this.soapUri = soapUri;
    }

    public URI getSoapUri() {
        return soapUri;
    }

    public void setSoapUri(URI soapUri) {
        this.soapUri = soapUri;
    }
}
