package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.net.URI;

import javax.inject.Provider;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.glassfish.jersey.client.AutoCloseableClient;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.Profiles;

/**
 * Makes the HTTP clients and web targets the dispatchers reach endpoints with.
 */
@Component
@Profile(Profiles.DEFAULT)
public class EndpointTargetFactory {

    /**
     * The dispatcher client is a prototype, so every call gives a new client.
     */
    @Autowired
    @Qualifier("httpClient.dispatcher")
    private Provider<Client> dispatcherHttpClientProvider;

    /**
     * Returns a new dispatcher client that is closed when the caller's try block ends.
     */
    public AutoCloseableClient newAutoCloseableClient() {
        return new AutoClosableClientImpl(dispatcherHttpClientProvider.get());
    }

    /**
     * Returns a target at the endpoint's address, sending the endpoint's credentials with basic
     * authentication. An address without a scheme is a host reached over HTTPS.
     */
    public WebTarget forEndpoint(Client client, Endpoint endpoint) {
        WebTarget target = client.target(baseUri(endpoint.getAddress()));
        // Without a username no authentication is sent. A null password is sent as empty.
        if (endpoint.getUsername() != null) {
            // Registering on the target changes only this target's configuration, not the shared
            // client.
            target = target.register(HttpAuthenticationFeature.basic(endpoint.getUsername(),
                    endpoint.getPassword() == null ? "" : endpoint.getPassword()));
        }
        return target;
    }

    private static URI baseUri(String address) {
        return URI.create(address.contains("://") ? address : "https://" + address);
    }
}
