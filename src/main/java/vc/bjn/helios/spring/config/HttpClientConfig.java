/*
 * Builds JAX-RS clients that run Jersey on the Apache connector and carry their own TrustVerifier.
 * httpClient makes a fresh verifier for each client. It installs that verifier as the only trust
 * manager of the client's SSLContext and as its host name verifier, and stores it in the client
 * configuration. Callers later fetch it with getTrustVerifier and narrow it. Its fields are read
 * at each check, so changes apply to handshakes that follow. A checked host is handed to the JDK's
 * default trust manager and to Apache's default host name verifier.
 */
package vc.bjn.helios.spring.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.ext.ContextResolver;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The plain JAX-RS client the qualified clients start from: Jersey over Apache HttpClient (so proxy and
 * preemptive basic-auth properties apply) with Jackson for JSON, and a {@link TrustVerifier} that decides
 * for which hosts TLS certificates and host names are checked.
 */
@Configuration
public class HttpClientConfig {

    /**
     * The configuration key under which httpClient stores the verifier and from which
     * getTrustVerifier reads it back; the class-name prefix keeps it apart from other client
     * properties.
     */
    private static final String TRUST_VERIFIER_PROPERTY = HttpClientConfig.class.getName() + ".trustVerifier";

    /**
     * This is optional; without an ObjectMapper bean it stays null, and Jersey's Jackson support
     * uses its own mapper.
     */
    @Autowired(required = false)
    private ObjectMapper objectMapper;

    /** A new client each time; until configured otherwise it verifies every host. */
    @Bean
    @Scope("prototype")
    @Qualifier("httpClient")
    public Client httpClient() {
        // One verifier per client, so narrowing one client's hosts never changes what another
        // client checks.
        TrustVerifier trustVerifier = new TrustVerifier();
        ClientConfig config = new ClientConfig()
                .connectorProvider(new ApacheConnectorProvider())
                .register(JacksonFeature.class)
                .property(TRUST_VERIFIER_PROPERTY, trustVerifier);
        // The Jackson provider asks a ContextResolver for its ObjectMapper, so registering one
        // routes JSON through the application's mapper; the final local gives the anonymous class
        // a fixed reference.
        if (objectMapper != null) {
            final ObjectMapper mapper = objectMapper;
            config.register(new ContextResolver<ObjectMapper>() {
                @Override
                public ObjectMapper getContext(Class<?> type) {
                    return mapper;
                }
            });
        }
        // The same object is the trust manager inside the SSL context and the host name verifier,
        // so one set of host rules drives both checks.
        return ClientBuilder.newBuilder()
                .withConfig(config)
                .sslContext(trustVerifier.sslContext())
                .hostnameVerifier(trustVerifier)
                .build();
    }

    /** The verifier of a client made by {@link #httpClient()}. */
    public static TrustVerifier getTrustVerifier(Client client) {
        // A missing property also fails the instanceof test, so any client not built by httpClient
        // gets the IllegalArgumentException rather than a ClassCastException.
        Object verifier = client.getConfiguration().getProperty(TRUST_VERIFIER_PROPERTY);
        if (!(verifier instanceof TrustVerifier)) {
            throw new IllegalArgumentException("Client was not made by HttpClientConfig");
        }
        return (TrustVerifier) verifier;
    }

    /**
     * Checks certificates and host names of the hosts named in {@link #configureVerifyAlways(String)},
     * and of all other hosts unless {@link #configureVerifyUnspecifiedHosts(boolean)} turned that off.
     */
    public static class TrustVerifier extends X509ExtendedTrustManager implements HostnameVerifier {
        /**
         * Hosts are stored and looked up in lower case, so API.Example and api.example count as
         * one; the concurrent set lets hosts be added while other threads handshake.
         */
        private final Set<String> alwaysVerifiedHosts = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        private volatile boolean verifyUnspecifiedHosts = true;
        private final X509ExtendedTrustManager defaultTrustManager = defaultTrustManager();
        private final HostnameVerifier defaultHostnameVerifier = new DefaultHostnameVerifier();

        public TrustVerifier configureVerifyUnspecifiedHosts(boolean verify) {
            this.verifyUnspecifiedHosts = verify;
            return this;
        }

        public TrustVerifier configureVerifyAlways(String host) {
            alwaysVerifiedHosts.add(host.toLowerCase());
            return this;
        }

        boolean shouldVerify(String host) {
            // This reads as verifyUnspecifiedHosts || (host != null && listed). With the flag
            // false and api.example listed, API.Example is checked, other.example is not, and a
            // null host is not.
            return verifyUnspecifiedHosts || host != null && alwaysVerifiedHosts.contains(host.toLowerCase());
        }

        SSLContext sslContext() {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // There are no key managers and the default random source is used; as the only
                // trust manager, this verifier makes every server-certificate decision through the
                // checkServerTrusted overloads.
                context.init(null, new TrustManager[] { this }, null);
                return context;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean verify(String host, SSLSession session) {
            // A host that is not to be checked is accepted outright; otherwise Apache's verifier
            // matches the name against the session's certificate.
            return !shouldVerify(host) || defaultHostnameVerifier.verify(host, session);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            // The peer host comes from the handshake in progress; without an SSLSocket or a
            // handshake session it is null, and then only the global flag decides.
            String host = socket instanceof SSLSocket && ((SSLSocket) socket).getHandshakeSession() != null
                    ? ((SSLSocket) socket).getHandshakeSession().getPeerHost() : null;
            if (shouldVerify(host)) {
                defaultTrustManager.checkServerTrusted(chain, authType, socket);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            if (shouldVerify(engine == null ? null : engine.getPeerHost())) {
                defaultTrustManager.checkServerTrusted(chain, authType, engine);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // This overload carries no connection, so no host is known and only
            // verifyUnspecifiedHosts decides.
            if (shouldVerify(null)) {
                defaultTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            // Client-certificate checks ignore the host rules and always go to the default trust
            // manager.
            defaultTrustManager.checkClientTrusted(chain, authType, socket);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType, engine);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }

        private static X509ExtendedTrustManager defaultTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                // A null KeyStore makes the factory use the JDK's default trust store; the first
                // extended X509 manager is taken, because the socket and engine overloads need
                // that interface.
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509ExtendedTrustManager) {
                        return (X509ExtendedTrustManager) trustManager;
                    }
                }
                throw new IllegalStateException("No default X509 trust manager");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
