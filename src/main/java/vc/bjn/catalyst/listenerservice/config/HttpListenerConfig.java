/*
 * Supplies the HttpListenerSettings consumed by the HTTP server configuration. Under the default
 * profile it builds one secure listener bound to all interfaces for each port in
 * http.server.ports. Under setup or codereceive it builds one plain listener on the loopback
 * address at a fixed port, which receives the returned authorization code.
 */
package vc.bjn.catalyst.listenerservice.config;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.util.StringUtils;

@Configuration
public class HttpListenerConfig {

    private static final String DEFAULT_PORTS = "443,8443";

    private static final int AUTH_CODE_RETURN_PORT = 49374;

    /**
     * Comma-separated port list, defaulting to "443,8443".
     */
    @Value("${http.server.ports:" + DEFAULT_PORTS + "}")
    private String defaultPorts;

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpListenerConfig.class);

    public void setDefaultPorts(String defaultPorts) {
        this.defaultPorts = defaultPorts;
    }

    @Bean
    @Profile(Profiles.DEFAULT)
    public List<HttpListenerSettings> defaultConfigurationsForPseudoEws() {
        List<HttpListenerSettings> settings = new ArrayList<>();
        // Splits on commas and deletes spaces, so "443, 8443" yields "443" and "8443". A
        // non-numeric entry makes parseInt throw and fails bean creation.
        for (String httpListeningPort : StringUtils.delimitedListToStringArray(defaultPorts, ",", " ")) {
            int port = Integer.parseInt(httpListeningPort);
            // Port 8880 is skipped, so "8443,8880" produces a single listener on 8443.
            if (port != 8880) {
                HttpListenerSettings config = new HttpListenerSettings();
                // The setting name carries the port text, for example grizzly-pseudo-ews-8443.
                config.setName("grizzly-pseudo-ews-" + httpListeningPort);
                config.setHost("0.0.0.0");
                config.setPort(port);
                config.setSecure(true);
                settings.add(config);
            }
        }
        LOGGER.debug("Constructed a list of {} ports", settings.size());
        return settings;
    }

    @Bean
    @Profile({ Profiles.SETUP, Profiles.CODE_RECEIVE })
    public HttpListenerSettings setupHttpListenerSettings() {
        HttpListenerSettings config = new HttpListenerSettings();
        config.setName("grizzly-code-receiver-" + AUTH_CODE_RETURN_PORT);
        // Loopback only and not secure, so the code receiver is reachable only from this machine,
        // over plain HTTP.
        config.setHost("127.0.0.1");
        config.setPort(AUTH_CODE_RETURN_PORT);
        config.setSecure(false);
        return config;
    }
}
