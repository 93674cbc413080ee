package vc.bjn.catalyst.listenerservice.wizard.model;

import java.net.URI;

/** Facts about Exchange servers the service talks to. */
public class ExchangeInfo {

    /** Kinds of Exchange service with a well-known EWS address. */
    public enum ServiceVersion {
        OFFICE365("https://outlook.office365.com/EWS/Exchange.asmx");

        private final URI defaultServiceUri;

        ServiceVersion(String defaultServiceUri) {
            // URI.create throws IllegalArgumentException on a malformed address, which would make
            // loading this enum fail.
            this.defaultServiceUri = URI.create(defaultServiceUri);
        }

        public URI getDefaultServiceUri() {
            return defaultServiceUri;
        }
    }
}
