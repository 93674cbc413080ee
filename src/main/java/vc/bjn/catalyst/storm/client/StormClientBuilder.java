package vc.bjn.catalyst.storm.client;

import javax.inject.Provider;
import javax.ws.rs.client.Client;

import vc.bjn.helios.security.web.auth.jwt.JwtAccessToken;
import vc.bjn.helios.spring.config.HttpClientConfig;

/**
 * Builds a {@link StormClient}: the API root, the credentials (user name and password, or a provider of
 * bearer tokens) and the JAX-RS client to send with.
 */
public class StormClientBuilder {
    private String apiRoot;
    private String username;
    private String password;
    private Provider<JwtAccessToken> tokenProvider;
    private Provider<Client> httpClientProvider;

    public StormClientBuilder apiRoot(String apiRoot) {
        this.apiRoot = apiRoot;
        return this;
    }

    /** Basic authentication. */
    public StormClientBuilder credentials(String username, String password) {
        this.username = username;
        this.password = password;
        // The two credentials methods clear each other, so the last call wins.
        this.tokenProvider = null;
        return this;
    }

    /** Bearer authentication; the provider is asked for the token on every request. */
    public StormClientBuilder credentials(Provider<JwtAccessToken> tokenProvider) {
        this.tokenProvider = tokenProvider;
        this.username = null;
        this.password = null;
        return this;
    }

    /** Sends over a JAX-RS 2 client (the only kind there is). */
    public StormClientBuilder jaxRs2Client() {
        return this;
    }

    /** The client to send with; without one a plain {@link HttpClientConfig} client is used. */
    public StormClientBuilder httpClient(Provider<Client> httpClientProvider) {
        this.httpClientProvider = httpClientProvider;
        return this;
    }

    public StormClient build() {
        // The API root is the only required setting; without credentials, requests go out
        // unauthenticated.
        if (apiRoot == null) {
            throw new IllegalStateException("No API root");
        }
        // The provider is asked once per build; each StormClient owns its client and closes it in
        // close.
        Client client = httpClientProvider != null ? httpClientProvider.get() : new HttpClientConfig().httpClient();
        return new StormClient(client, apiRoot, username, password, tokenProvider);
    }
}
