package vc.bjn.catalyst.storm.client;

import java.io.Closeable;

import javax.inject.Provider;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

import vc.bjn.helios.security.web.auth.jwt.JwtAccessToken;

/**
 * The client of the API server: targets under the API root whose requests carry the credentials it was
 * built with. Made by {@link StormClientBuilder}.
 */
public class StormClient implements Closeable {
    private final Client client;
    private final String apiRoot;
    private final String username;
    private final String password;
    private final Provider<JwtAccessToken> tokenProvider;

    StormClient(Client client, String apiRoot, String username, String password,
            Provider<JwtAccessToken> tokenProvider) {
        this.client = client;
        this.apiRoot = apiRoot;
        this.username = username;
        this.password = password;
        this.tokenProvider = tokenProvider;
    }

    /** A target at the API root; add the path of the resource to it. */
    public WebTarget target() {
        // Authentication is registered on each target, not on the shared client. A token provider
        // takes precedence over basic credentials; with neither, no authentication is added.
        WebTarget target = client.target(apiRoot);
        if (tokenProvider != null) {
            target = target.register(new BearerTokenFilter(tokenProvider));
        } else if (username != null) {
            target = target.register(HttpAuthenticationFeature.basic(username, password));
        }
        return target;
    }

    @Override
    public void close() {
        // This also closes a client that came from the builder's provider.
        client.close();
    }

    /** Puts the current token of the provider into each request. */
    private static class BearerTokenFilter implements ClientRequestFilter {
        private final Provider<JwtAccessToken> tokenProvider;

        BearerTokenFilter(Provider<JwtAccessToken> tokenProvider) {
            this.tokenProvider = tokenProvider;
        }

        @Override
        public void filter(ClientRequestContext requestContext) {
            // The provider is asked on every request, so a refreshed token is used. Without a
            // token, the request goes out with no Authorization header.
            JwtAccessToken token = tokenProvider.get();
            if (token != null && token.getToken() != null) {
                // putSingle replaces any Authorization header already set on the request.
                requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, "Bearer " + token.getToken());
            }
        }
    }
}
