/*
 * Creates and starts the Grizzly HTTP server under the default, setup or codereceive profile. It
 * registers the injected handlers, then adds one network listener for each HttpListenerSettings,
 * all sharing a single TLS configuration. A port that fails to bind is logged with a diagnosis and
 * skipped, so startup continues. Ports that do bind are recorded in successfulListeningPorts,
 * which is exposed read-only. switchUser takes the server as a parameter, so Spring creates the
 * server, and binds any privileged ports, before the process may switch to the runas.user account.
 */
package vc.bjn.catalyst.listenerservice.config;

import java.io.IOException;
import java.net.BindException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.glassfish.grizzly.http.server.AddOn;
import org.glassfish.grizzly.http.server.HttpHandlerRegistration;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.ServerConfiguration;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.listenerservice.logging.Slf4jGrizzlyHttpWireProbe;
import vc.bjn.catalyst.listenerservice.remote.http.handlers.HttpHandlerBean;
import vc.bjn.catalyst.listenerservice.service.userswitcher.UserSwitcherException;
import vc.bjn.catalyst.listenerservice.service.userswitcher.UserSwitcherService;

@Configuration
@Profile({ Profiles.DEFAULT, Profiles.SETUP, Profiles.CODE_RECEIVE })
public class HttpServerConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpServerConfig.class);

    // TLSv1 and TLSv1.1 stay off unless enabled by property; TLSv1.2 is added in every case.
    @Value("${security.server.TLSv1:false}")
    private boolean enableTLSv1;

    @Value("${security.server.TLSv1.1:false}")
    private boolean enableTLSv1_1;

    // Both lists are optional and stay null when no such beans exist, which is why httpServer
    // checks them for null.
    @Autowired(required = false)
    private List<AddOn> httpAddOns;

    @Autowired(required = false)
    private List<HttpHandlerBean> httpHandlers;

    @Autowired
    private UserSwitcherService userSwitcherService;

    @Autowired
    private SSLContext sslContext;

    // Filled only by httpServer, and only with ports whose listener started on the first attempt.
    private final Set<Integer> successfulListeningPorts = new HashSet<>();

    // Spring calls shutdown on the server when the context closes.
    @Bean(destroyMethod = "shutdown")
    public HttpServer httpServer(List<HttpListenerSettings> settingsList) throws IOException {
        HttpServer server = new HttpServer();
        ServerConfiguration config = server.getServerConfiguration();
        config.setName("Web Request Service");
        config.setSessionTimeoutSeconds(10);

        // Server-mode engine configuration (client mode false), with client certificates neither
        // required nor requested.
        SSLEngineConfigurator sslEngineConfigurator = new SSLEngineConfigurator(sslContext, false, false, false);
        ArrayList<String> enabledProtocols = new ArrayList<>();
        if (enableTLSv1) {
            enabledProtocols.add("TLSv1");
        }
        if (enableTLSv1_1) {
            enabledProtocols.add("TLSv1.1");
        }
        enabledProtocols.add("TLSv1.2");
        // With both flags false the enabled protocols are just TLSv1.2; with both true they are
        // TLSv1, TLSv1.1 and TLSv1.2.
        sslEngineConfigurator.setEnabledProtocols(enabledProtocols.toArray(new String[0]));

        if (httpHandlers != null) {
            for (HttpHandlerBean httpHandler : httpHandlers) {
                // Each handler is mounted at the root context under the URL pattern its getMapping
                // returns.
                config.addHttpHandler(httpHandler, HttpHandlerRegistration.builder()
                        .contextPath("")
                        .urlPattern(httpHandler.getMapping())
                        .build());
                LOGGER.trace("registered HTTP handler {}", httpHandler.getClass().getSimpleName());
            }
        }

        if (Slf4jGrizzlyHttpWireProbe.isEnabled()) {
            // Log HTTP wire traffic through SLF4J when HTTP wire logging is enabled.
            config.getMonitoringConfig().getHttpConfig().addProbes(new Slf4jGrizzlyHttpWireProbe());
        }

        // Start the HTTP server.  So far success is just that it is running, there may not actually be
        // any listeners attached later.
        server.start();

        for (HttpListenerSettings settings : settingsList) {
            int desiredListeningPort = settings.getPort();
            NetworkListener networkListener = createNetworkListener(desiredListeningPort, settings.getHost(), settings.getName());
            networkListener.setSecure(settings.isSecure());
            networkListener.setChunkingEnabled(false);
            networkListener.setSSLEngineConfig(sslEngineConfigurator);
            networkListener.setTransactionTimeout(10);
            networkListener.setUploadTimeout(10);
            // The server socket timeout is 10000 ms.
            networkListener.getTransport().setServerSocketSoTimeout(10000);
            if (httpAddOns != null) {
                for (AddOn addOn : httpAddOns) {
                    networkListener.registerAddOn(addOn);
                }
            }
            // The server is already running, so adding the listener also tries to start it, and a
            // listener that failed to bind is left unstarted.
            server.addListener(networkListener);
            if (!networkListener.isStarted()) {
                LOGGER.warn("Pseudo Exchange Web Services are unable to listen on port {}.", desiredListeningPort);
                LOGGER.warn("Relay may not be able to push scheduled meetings to Polycom endpoints.");
                if (desiredListeningPort == 443) {
                    LOGGER.warn("Specifically, Polycom RealPresence Group series endpoints require port 443 for calendar synchronization.");
                }
                try {
                    // Starting it again surfaces the bind exception so the cause can be diagnosed;
                    // the loop then goes on to the next setting either way.
                    networkListener.start();
                } catch (BindException e) {
                    LOGGER.warn("Port {} is already in use by another program on this computer.", desiredListeningPort);
                    LOGGER.warn("Try shutting down the other program on this computer that is listening on port {}, then restart the Listener Service.", desiredListeningPort);
                } catch (SocketException e) {
                    // A permission failure is told apart from other socket errors only by this
                    // exact message text.
                    if ("Permission denied".equals(e.getMessage())) {
                        LOGGER.warn("Port {} is a privileged port on *nix, and the Listener Service was not started as root.", desiredListeningPort);
                        LOGGER.warn("Ensure you are starting the Listener Service as the root user.");
                        LOGGER.warn("If you don't want the Listener Service to continue running as root after binding to this port, run Java with the additional runas.user property, e.g. java -Drunas.user=nobody -jar listenerservice-jar-with-dependencies.jar");
                        LOGGER.warn("If you don't have permissions or don't wish to start the Listener Service as root, you can ask your administrator to add an iptables or ipchains rule which forwards port {} to a non-privileged Listener Service port like 8443.", desiredListeningPort);
                    } else {
                        LOGGER.error("Encountered a socket exception while binding to port {}.", desiredListeningPort, e);
                    }
                }
                continue;
            }
            LOGGER.trace("Pseudo Exchange Web Services listening on port {}", desiredListeningPort);

            successfulListeningPorts.add(desiredListeningPort);
        }

        // Even with no port bound the running server is still returned, so the application keeps
        // starting.
        if (successfulListeningPorts.isEmpty()) {
            LOGGER.error("Unable to listen for HTTP requests on any port.");
            LOGGER.error("Relay will not be able to push scheduled meetings to Polycom endpoints.");
        }

        return server;
    }

    @Autowired
    private void switchUser(HttpServer httpServer) {
        // A blank or absent runas.user leaves the process running as its current user.
        String username = System.getProperty("runas.user");
        if (StringUtils.hasText(username)) {
            try {
                userSwitcherService.getUser(username).switchToWithPrimaryGroup();
            } catch (UserSwitcherException e) {
                // The switch failure is logged with both user names, and the process keeps running
                // as the original user.
                String oldUsername = System.getProperty("user.name");
                LOGGER.warn("Failed to switch user of Listener Service Java process from {} to {}, will continue running as {}.",
                        oldUsername, username, oldUsername, e);
            } catch (UnsupportedOperationException e) {
                // no-op, switching users isn't supported on this OS.
            }
        }
    }

    public Set<Integer> getSuccessfulListeningPorts() {
        // A read-only view, so callers cannot change the set but do see ports added later.
        return Collections.unmodifiableSet(successfulListeningPorts);
    }

    // Package-private factory used for every listener that httpServer creates, so overriding it
    // changes how listeners are built.
    NetworkListener createNetworkListener(Integer desiredListeningPort, String host, String name) {
        return new NetworkListener(name, host, desiredListeningPort);
    }
}
