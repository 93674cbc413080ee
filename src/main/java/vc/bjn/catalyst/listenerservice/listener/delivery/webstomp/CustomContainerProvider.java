/*
 * Each getContainer call builds a new Tyrus client and reads the static proxy settings at that
 * moment. When the proxy applies, it sets the proxy URI on the client. When a proxy username is
 * also set, it adds a Basic Proxy-Authorization header built from that username and the decrypted
 * proxy password. A decryption failure stops the container from being made.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.ClientProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * The {@link ContainerProvider} registered in META-INF/services, so that
 * {@link ContainerProvider#getWebSocketContainer()} hands out a Tyrus client container set up
 * with the relay proxy settings. The settings are static because the provider is created by the
 * service loader, not by Spring; ListenerServiceMain sets them before the first connect.
 */
public class CustomContainerProvider extends ContainerProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomContainerProvider.class);

    /**
     * Static and volatile so that settings written by the startup thread are seen by whichever
     * thread later asks for a container; a change affects only containers made afterwards.
     */
    private static volatile boolean shouldUseProxy = false;
    private static volatile URI proxyUri;
    private static volatile String proxyUsername;
    private static volatile String proxyPassword;
    private static volatile PasswordDecryptionService passwordDecryptionService;

    public static void setShouldUseProxy(boolean shouldUseProxy) {
        CustomContainerProvider.shouldUseProxy = shouldUseProxy;
    }

    public static void setProxyUri(URI proxyUri) {
        CustomContainerProvider.proxyUri = proxyUri;
    }

    public static void setProxyUsername(String proxyUsername) {
        CustomContainerProvider.proxyUsername = proxyUsername;
    }

    public static void setProxyPassword(String proxyPassword) {
        CustomContainerProvider.proxyPassword = proxyPassword;
    }

    public static void setPasswordDecryptionService(PasswordDecryptionService passwordDecryptionService) {
        CustomContainerProvider.passwordDecryptionService = passwordDecryptionService;
    }

    @Override
    protected WebSocketContainer getContainer() {
        ClientManager client = ClientManager.createClient();
        // The proxy is used only when proxy.relay is on and proxy.uri is set.
        if (shouldUseProxy && proxyUri != null && StringUtils.hasText(proxyUri.toString())) {
            LOGGER.info("Websocket connections go through proxy {}", proxyUri);
            client.getProperties().put(ClientProperties.PROXY_URI, proxyUri.toString());
            // Without a username no proxy header is sent at all, even if a password is set.
            if (StringUtils.hasText(proxyUsername)) {
                Map<String, String> proxyHeaders = new HashMap<>();
                // For example, username "u" and decrypted password "p" give "u:p", which is sent
                // as "Basic dTpw".
                String credentials = proxyUsername + ":" + decryptProxyPassword();
                proxyHeaders.put("Proxy-Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
                client.getProperties().put(ClientProperties.PROXY_HEADERS, proxyHeaders);
            }
        }
        return client;
    }

    private String decryptProxyPassword() {
        // A missing password counts as empty, so the header is still well formed.
        String password = proxyPassword == null ? "" : proxyPassword;
        if (passwordDecryptionService == null) {
            // Without a decryption service the stored value is used as it stands.
            return password;
        }
        try {
            // The username is passed along with the stored password, so the password only decrypts
            // for the username it was entered under.
            return passwordDecryptionService.decryptPassword(password, proxyUsername);
        } catch (EncryptionException e) {
            LOGGER.error("Unable to decrypt proxy.password; please re-enter it encrypted for proxy.username", e);
            // getContainer declares no checked exceptions, so the failure is wrapped in an
            // unchecked one and the connect that asked for the container fails.
            throw new IllegalStateException("Unable to decrypt proxy password", e);
        }
    }
}
