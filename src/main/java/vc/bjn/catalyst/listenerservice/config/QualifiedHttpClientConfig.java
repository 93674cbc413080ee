/*
 * Under the default or setup profiles, this configuration derives three prototype JAX-RS clients,
 * for dispatchers, Relay and Exchange. Each starts from a base client qualified httpClient and
 * gets proxy and trust settings for its destination. All three share configureProxy. It applies
 * the proxy only when that destination's flag is on and the URI has both a host and a port, adding
 * credentials when a username is set, and otherwise clears the proxy. The setters change fields
 * that later client creations read.
 */
package vc.bjn.catalyst.listenerservice.config;

import java.net.URI;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.wizard.model.ExchangeInfo;
import vc.bjn.helios.spring.config.HttpClientConfig;

@Configuration
@Profile({ Profiles.DEFAULT, Profiles.SETUP })
public class QualifiedHttpClientConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(QualifiedHttpClientConfig.class);

    @Value("${proxy.uri:}")
    private URI proxyUri;

    @Value("${proxy.dispatchers:false}")
    private boolean shouldProxyDispatchers;

    @Value("${proxy.relay:false}")
    private boolean shouldProxyRelay;

    @Value("${proxy.exchange:false}")
    private boolean shouldProxyExchange;

    @Value("${proxy.username:}")
    private String proxyUsername;

    // Stored encrypted and decrypted only when proxy credentials are actually applied.
    @Value("${proxy.password:}")
    private String encryptedProxyPassword;

    @Autowired
    private PasswordDecryptionService passwordDecryptionService;

    @Bean(destroyMethod = "close")
    @Scope("prototype")
    @Qualifier("httpClient.dispatcher")
    public Client dispatcherHttpClient(@Qualifier("httpClient") Client client) {
        configureProxy(client, shouldProxyDispatchers);

        // Hosts not explicitly configured are not verified.
        HttpClientConfig.getTrustVerifier(client).configureVerifyUnspecifiedHosts(false);

        return client;
    }

    @Bean(destroyMethod = "close")
    @Scope("prototype")
    @Qualifier("httpClient.relay")
    public Client relayHttpClient(@Qualifier("httpClient") Client client) {
        LOGGER.trace("Creating Relay client, proxy={}", shouldProxyRelay);

        configureProxy(client, shouldProxyRelay);

        // Makes the Jersey Apache connector send basic credentials on the first request instead of
        // waiting for a 401 challenge.
        client.property("jersey.config.apache.client.preemptiveBasicAuthentication", true);

        return client;
    }

    @Bean(destroyMethod = "close")
    @Scope("prototype")
    @Qualifier("httpClient.exchange")
    public Client exchangeHttpClient(@Qualifier("httpClient") Client client) {
        LOGGER.trace("Creating Exchange client, proxy={}", shouldProxyExchange);

        configureProxy(client, shouldProxyExchange);

        // Only the Office 365 host is always verified; other unspecified hosts are not.
        HttpClientConfig.getTrustVerifier(client)
                .configureVerifyUnspecifiedHosts(false)
                .configureVerifyAlways(ExchangeInfo.ServiceVersion.OFFICE365.getDefaultServiceUri().getHost());

        return client;
    }

    /**
     * Sets or clears the proxy settings of the given client.
     *
     * @param client the api client to be configured
     * @param enableProxy if a proxy should be enabled
     */
    public void configureProxy(Client client, boolean enableProxy) {
        if (enableProxy && validProxyUri(proxyUri)) {
            client.property("jersey.config.client.proxy.uri", proxyUri);
            // An empty username sets only the proxy URI, with no proxy credentials.
            if (!proxyUsername.isEmpty()) {
                LOGGER.trace("Configuring proxy credentials for {}", proxyUsername);
                client.property("jersey.config.client.proxy.username", proxyUsername);
                // The username is passed along with the encrypted value to decrypt the password.
                client.property("jersey.config.client.proxy.password", passwordDecryptionService.decryptPassword(encryptedProxyPassword, proxyUsername));
            }
        } else {
            // Setting the property to null removes any proxy URI the client may already carry.
            client.property("jersey.config.client.proxy.uri", null);
        }
    }

    private static boolean validProxyUri(URI proxyUri) {
        // Requires both a host and an explicit port; a URI that omits the port reports -1 and is
        // rejected.
        return proxyUri.getHost() != null && proxyUri.getPort() != -1;
    }

    // These setters replace injected values, and clients created afterwards pick up the new
    // settings.
    public void setShouldProxyDispatchers(boolean shouldProxyDispatchers) {
        this.shouldProxyDispatchers = shouldProxyDispatchers;
    }

    public void setShouldProxyExchange(boolean shouldProxyExchange) {
        this.shouldProxyExchange = shouldProxyExchange;
    }

    public void setShouldProxyRelay(boolean shouldProxyRelay) {
        this.shouldProxyRelay = shouldProxyRelay;
    }

    public void setProxyUri(URI proxyUri) {
        this.proxyUri = proxyUri;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public void setEncryptedProxyPassword(String encryptedProxyPassword) {
        this.encryptedProxyPassword = encryptedProxyPassword;
    }
}
