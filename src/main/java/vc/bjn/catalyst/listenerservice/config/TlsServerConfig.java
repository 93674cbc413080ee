/*
 * Builds the server-side SSL context as a Spring bean under the default, setup and code-receive
 * profiles. The keystore bytes come from the classpath, the key password is produced by passing a
 * stored constant through Enigmafy.undo, and the protocol is pinned to TLSv1.2.
 */
package vc.bjn.catalyst.listenerservice.config;

import com.google.common.io.Resources;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

import vc.bjn.catalyst.crypto.Enigmafy;

@Configuration
@Profile({ Profiles.DEFAULT, Profiles.SETUP, Profiles.CODE_RECEIVE })
public class TlsServerConfig {
    private static final String KEYSTORE_FILENAME = "tls-server.jks";
    private static final String MYSTERY = "WidFZVpvATAtJB1EJggaDkQmMRcGIzxRLjIpan5ed1JwM0YtKnBTZx1ULEpFImRsa0VMP3VeNC9ZV0QcFgUrMg==";

    @Bean
    public SSLContext createSslContext() throws IOException {
        SSLContextConfigurator sslContextConfigurator = new SSLContextConfigurator();
        // Guava's Resources.getResource throws when the keystore is not on the classpath, so the
        // bean, and the context that needs it, fails to start without it.
        sslContextConfigurator.setKeyStoreBytes(Resources.asByteSource(Resources.getResource(KEYSTORE_FILENAME)).read());
        sslContextConfigurator.setKeyPass(Enigmafy.undo(MYSTERY));
        sslContextConfigurator.setSecurityProtocol("TLSv1.2");

        return sslContextConfigurator.createSSLContext();
    }
}
