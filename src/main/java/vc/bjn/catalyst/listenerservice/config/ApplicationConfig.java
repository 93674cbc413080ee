/*
 * Reads settings from the active properties file, builds the shared Jackson mapper, raises
 * selected wire loggers to TRACE once the @Value fields are injected, and builds the Relay API
 * client. The static placeholder configurer is created first so the ${...} values in this class
 * can be resolved. stormClient then combines those values with the CredentialsManager, using a JWT
 * when one exists or else username and password. When the password is missing or cannot be
 * decrypted, it asks logPasswordErrorWhenPasswordRequired, which reads the Environment from
 * setEnvironment, whether the active profiles make that fatal.
 */
package vc.bjn.catalyst.listenerservice.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Provider;
import javax.ws.rs.client.Client;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.scheduling.annotation.EnableAsync;

import vc.bjn.catalyst.config.ObjectMapperConfigurer;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.credentials.CredentialsManager;
import vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.WebStompListener;
import vc.bjn.catalyst.listenerservice.remote.calendar.pseudoscopiamanagement.PseudoScopiaManagementHandler;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.AbstractSSHConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.ExecSSHConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.ShellSSHConnection;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.SocketConnection;
import vc.bjn.catalyst.listenerservice.remote.sip.SipServer;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;
import vc.bjn.catalyst.storm.client.StormClient;
import vc.bjn.catalyst.storm.client.StormClientBuilder;
import vc.bjn.helios.security.web.auth.jwt.JwtAccessToken;

@Configuration
@ComponentScan({ "vc.bjn.catalyst", "vc.bjn.helios.spring" })
@EnableAsync
public class ApplicationConfig implements EnvironmentAware {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationConfig.class);

    // System property whose value, when set, replaces the default file name as the location of the
    // properties file.
    public static final String CONFIG_PROPERTY = "config.file";
    public static final String CONFIG_FILENAME = "config.properties";

    @Value("${log.http:false}")
    private boolean enableHttpLogging;

    @Value("${log.ssh:false}")
    private boolean enableSshLogging;

    @Value("${log.tcp:false}")
    private boolean enableTcpLogging;

    @Value("${log.sip:false}")
    private boolean enableSipLogging;

    // Used as the Storm client's API root when api.uri is absent from the properties file.
    @Value("${api.uri:https://relay.example/api/}")
    protected String apiRoot;

    // The empty default means a missing property yields "" rather than null; it is sent with the
    // password as basic credentials.
    @Value("${amqp.username:}")
    protected String amqpUsername;

    // Supplied by Spring through setEnvironment and read only by
    // logPasswordErrorWhenPasswordRequired to check the active profiles.
    private Environment environment;

    public static File getActiveConfigFile() {
        // Without -Dconfig.file this is the relative path config.properties, resolved against the
        // process's working directory; with -Dconfig.file=/etc/x.properties that path is used as
        // given.
        return new File(System.getProperty(CONFIG_PROPERTY) != null ? System.getProperty(CONFIG_PROPERTY) : CONFIG_FILENAME);
    }

    @Bean
    public ObjectMapper objectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        // Registers Joda-Time support so Joda date and time values serialize and deserialize,
        // before the shared settings are applied.
        objectMapper.registerModule(new JodaModule());
        ObjectMapperConfigurer.configureObjectMapper(objectMapper);
        return objectMapper;
    }

    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        PropertySourcesPlaceholderConfigurer configurer = new PropertySourcesPlaceholderConfigurer();
        configurer.setLocation(new FileSystemResource(getActiveConfigFile()));
        // A missing file is not an error; every @Value then falls back to its default after the
        // colon.
        configurer.setIgnoreResourceNotFound(true);
        return configurer;
    }

    @PostConstruct
    public void setTraceLogLevels() {
        List<String> wireLoggerNames = new ArrayList<String>();
        if (enableHttpLogging) {
            wireLoggerNames.addAll(Arrays.asList(
                    "org.apache.http.wire",
                    "org.apache.axis2.transport.http",
                    "org.apache.commons.httpclient",
                    "httpclient",
                    "org.apache.http.impl.execchain",
                    "org.glassfish.grizzly.http.wire",
                    "org.glassfish.grizzly.http.server.HttpHandler",
                    "org.glassfish.tyrus.container.grizzly.client",
                    "org.glassfish.grizzly.nio.transport",
                    WebStompListener.class.getPackage().getName()
            ));
        }
        if (enableSshLogging) {
            wireLoggerNames.addAll(Arrays.asList(
                    "com.jcraft.jsch",
                    AbstractSSHConnection.class.getName(),
                    ShellSSHConnection.class.getName(),
                    ExecSSHConnection.class.getName()
            ));
        }
        if (enableTcpLogging) {
            wireLoggerNames.addAll(Arrays.asList(
                    SocketConnection.class.getName(),
                    PseudoScopiaManagementHandler.class.getName()
            ));
        }
        if (enableSipLogging) {
            wireLoggerNames.add(SipServer.class.getPackage().getName());
        }
        for (String wireLoggerName : wireLoggerNames) {
            // Package names also affect their child loggers, so the WebStomp and SIP package
            // entries raise every class beneath them to TRACE.
            org.apache.log4j.Logger.getLogger(wireLoggerName).setLevel(Level.TRACE);
        }
    }

    @Bean
    public ConfigurationInfo getWorkingConfiguration() {
        return new ConfigurationInfo();
    }

    // Exists only under the default and setup profiles, and the injected Provider supplies the
    // qualified Relay HTTP client.
    @Bean
    @Profile({ Profiles.DEFAULT, Profiles.SETUP })
    public StormClient stormClient(
            @Qualifier("httpClient.relay") Provider<Client> httpClientProvider,
            final CredentialsManager credentialsManager) throws EncryptionException {
        StormClientBuilder builder = new StormClientBuilder()
                .apiRoot(apiRoot);
        if (credentialsManager.hasJwt()) {
            // The provider asks the CredentialsManager for the token each time get is called
            // instead of holding one token.
            builder = builder.credentials(new Provider<JwtAccessToken>() {
                @Override public JwtAccessToken get() {
                    return credentialsManager.getJwt();
                }
            });
        } else {
            String password = null;
            try {
                password = credentialsManager.getApiPassword();
            } catch (EncryptionException e) {
                // Logs only outside the setup profile, but the exception is rethrown in every
                // profile.
                logPasswordErrorWhenPasswordRequired();
                throw e;
            }
            // With no password under the default profile this logs and throws; under setup nothing
            // is thrown and the client is built with no credentials at all.
            if (password == null && logPasswordErrorWhenPasswordRequired()) {
                throw new EncryptionException("Password error");
            }
            if (password != null) {
                builder = builder.credentials(amqpUsername, password);
            }
        }
        return builder.jaxRs2Client()
                .httpClient(httpClientProvider)
                .build();
    }

    // Returns true and logs only when the setup profile is inactive; the caller uses the true
    // result to decide to throw, so this is more than logging.
    protected boolean logPasswordErrorWhenPasswordRequired() {
        List<String> activeProfiles = Arrays.asList(environment.getActiveProfiles());
        if (!activeProfiles.contains(Profiles.SETUP)) {
            LOGGER.error("Error initializing Relay HTTP client due to improperly encrypted or missing amqp.password in " + CONFIG_FILENAME + ".");
            LOGGER.error("Please re-enter the correct Relay username and password by re-running setup or editing " + CONFIG_FILENAME + ".");
            return true;
        }
        return false;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

}
