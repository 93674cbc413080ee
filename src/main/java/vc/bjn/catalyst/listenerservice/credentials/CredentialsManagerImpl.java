/*
 * Holds the listener service's OAuth credentials in one shared DaemonCoreProperties, loaded from a
 * JSON file at startup and written back after each change. When none exist, a client-credentials
 * request authenticated with the enterprise name and password fetches an access and refresh token
 * pair. That pair is refreshed about a minute before expiry, and both tokens are stored encrypted
 * with the listener service id as key material. The messaging and API getters return token-based
 * or password-based credentials depending on whether credentials are held.
 */
package vc.bjn.catalyst.listenerservice.credentials;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Provider;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.glassfish.jersey.client.AutoCloseableClient;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.config.Profiles;
import vc.bjn.helios.security.web.auth.jwt.JwtAccessToken;
import vc.bjn.helios.security.web.auth.oauth.ClientCredentialsOauthRequest;
import vc.bjn.helios.security.web.auth.oauth.OauthResponse;
import vc.bjn.helios.security.web.auth.oauth.RefreshTokenOauthRequest;

/**
 * Implementation of CredentialsManager that writes/reads JWT to persistence once obtained, refreshes as needed, and
 * can also be provided with the username/password for the password-based authentication method.
 */
@Service
@Profile({ Profiles.DEFAULT, Profiles.SETUP })
public class CredentialsManagerImpl implements CredentialsManager {
    // A client is taken from this provider for each token request and closed by the
    // try-with-resources around that request.
    @Autowired
    @Qualifier("httpClient.relay")
    private Provider<Client> webClient;
    @Autowired
    private ObjectMapper objectMapper;
    // Used both as the OAuth client id and as the key material for token encryption, so a changed
    // id makes stored tokens undecryptable and decryptToken returns null.
    @Value("${listenerServiceId:}")
    private String listenerServiceId;
    @Value("${amqp.username:}")
    private String enterpriseName;
    // Empty by default, in which case establishCredentials fetches nothing. The value may be plain
    // text or encrypted with the enterprise name as key material.
    @Value("${amqp.password:}")
    private String password;
    @Value("${api.uri:https://relay.example/api/}")
    private URI apiBaseUri;
    @Value("${filename.credentials:" + DEFAULT_CREDENTIALS_FILENAME + "}")
    private String credentialsFilename;

    // Owner given to the written credentials file; taken from the runas.user system property,
    // falling back to the JVM's user name.
    private final String runasUser = System.getProperty("runas.user", System.getProperty("user.name"));
    private final AesSecretKeyPasswordEncrypter encrypter = new AesSecretKeyPasswordEncrypter();
    // Null means no credentials are held, and every getter switches on this. It is volatile so the
    // unsynchronized hasJwt sees the latest reference.
    private volatile DaemonCoreProperties persistedCredentials;

    private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsManagerImpl.class);
    private static final String SCOPE = "listener_service";
    public static final String DEFAULT_CREDENTIALS_FILENAME = "daemoncore.json";

    @PostConstruct
    public void init() {
        LOGGER.debug("Initializing CredentialsManagerImpl");

        // Without the injected mapper or client, nothing is loaded or fetched.
        if (objectMapper != null && webClient != null) {
            readCredentialsFile();
            // With no readable file, this fetches new credentials using the password; otherwise it
            // refreshes only if they are near expiry.
            refreshAccessTokenIfNeeded();
        }
    }

    private synchronized final void readCredentialsFile() {
        File credentialsFile = new File(credentialsFilename);
        // A missing or unreadable file leaves persistedCredentials unchanged, which is null at
        // startup.
        if(!credentialsFile.exists() || !credentialsFile.canRead()) {
            return;
        }
        LOGGER.debug("Reading credentials file.");
        try {
            persistedCredentials = objectMapper.readValue(credentialsFile, DaemonCoreProperties.class);
        } catch (IOException e) {
            LOGGER.error("Couldn't read credentials file.", e);
            // A corrupt file is treated as no credentials, so the next refresh fetches a new pair
            // with the password.
            persistedCredentials = null;
        }
    }

    private synchronized final void writeCredentialsFile() throws IOException {
        LOGGER.debug("Writing credentials file.");
        // The file is written under a name suffixed with the current millis, then moved over the
        // real name, so the credentials file is never seen half written.
        File authFile = new File(credentialsFilename + "." + System.currentTimeMillis());
        Path newAuthPath;

        try {
            FileAttribute<Set<PosixFilePermission>> attribute
                    = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"));
            newAuthPath = Files.createFile(authFile.toPath(), attribute);
        } catch (UnsupportedOperationException e) {
            newAuthPath = Files.createFile(authFile.toPath());
        }

        File newAuthFile = newAuthPath.toFile();
        try {
            UserPrincipal userPrincipal = newAuthPath.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(
                            runasUser);
            Files.setOwner(newAuthPath, userPrincipal);
        } catch (IOException e) {
            LOGGER.info("Couldn't set owner of {} to user {} while saving credentials file, leaving file owner unchanged.",
                    newAuthFile.getAbsolutePath(), runasUser, e);
        }
        try {
            // Give the new file the group owner of the current working directory.
            GroupPrincipal group = Files.readAttributes(
                    new File(".").toPath().toAbsolutePath(),
                    PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).group();
            Files.getFileAttributeView(newAuthPath, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                    .setGroup(group);
        } catch (UnsupportedOperationException e) {
            LOGGER.info("Couldn't set group ownership of {}", newAuthPath);
        }

        objectMapper.writeValue(newAuthFile, persistedCredentials);
        // The temporary file sits beside the target, so the atomic rename stays on one file system
        // and replaces any existing file.
        Files.move(newAuthPath, new File(credentialsFilename).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    private String decryptToken(String token) {
        // A missing or undecryptable token yields null, which getJwt passes on as the token value.
        if (token == null) return null;

        try {
            return encrypter.decrypt(token, listenerServiceId.getBytes(StandardCharsets.UTF_8));
        } catch (EncryptionException e) {
            LOGGER.error("Token decryption error (id={}).", listenerServiceId, e);
            return null;
        }
    }

    private String decryptPassword(String password) throws EncryptionException {
        if (password == null) return null;

        // Plain-text passwords are accepted with a warning; encrypted ones are decrypted using the
        // enterprise name's bytes.
        if (!encrypter.isEncryptedPassword(password)) {
            LOGGER.warn("Password is not stored in an encrypted format!");
            return password;
        }

        return encrypter.decrypt(password, enterpriseName.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public JwtAccessToken getJwt() {
        // With no credentials held, this returns null at once and does not try to fetch new ones.
        if (persistedCredentials == null) return null;
        // The refresh runs before the token is read, so the returned token and expiry reflect any
        // newly fetched values.
        refreshAccessTokenIfNeeded();
        String accessToken = decryptToken(persistedCredentials.getAccessToken());
        JwtAccessToken token = new JwtAccessToken();
        token.setToken(accessToken);
        token.setExpirationTimeMillis(persistedCredentials.getExpirationTimeMillis());
        return token;
    }

    private synchronized void refreshAccessTokenIfNeeded() {
        if (persistedCredentials == null) {
            establishCredentials();
            return;
        }

        // The expiry is truncated to the second and moved one minute earlier. For example,
        // 12:10:30.750 becomes 12:09:30.000, and a refresh runs once the current time passes that.
        DateTime expirationDate = new DateTime(
                persistedCredentials.getExpirationTimeMillis(), DateTimeZone.UTC)
                .withMillisOfSecond(0)
                .minusMinutes(1);

        if (expirationDate.isBeforeNow()) {
            refreshCredentials();
        }
    }

    // With no configured password, nothing is fetched and the current credentials are left as they
    // are.
    private void establishCredentials() {
        if (StringUtils.isEmpty(password)) {
            return;
        }
        LOGGER.info("Fetching access token");
        try (AutoCloseableClient client = new AutoClosableClientImpl(webClient.get())) {
            ClientCredentialsOauthRequest request = new ClientCredentialsOauthRequest();
            request.setClientId(listenerServiceId);
            request.setScope(SCOPE);

            // Basic auth uses the enterprise name and decrypted password, while the body carries
            // the listener service id as client id and the scope listener_service.
            OauthResponse response = client.register(HttpAuthenticationFeature.basic(enterpriseName, decryptPassword(password)))
                    .target(apiBaseUri)
                    .path("/auth/oauth")
                    .request()
                    .post(Entity.json(request), OauthResponse.class);

            persistedCredentials = new DaemonCoreProperties();
            // Expiry is the current time truncated to the second plus expires_in seconds; for
            // example, 12:00:00.400 with 3600 gives 13:00:00.000.
            persistedCredentials.setExpirationTimeMillis(new DateTime(DateTimeZone.UTC)
                    .withMillisOfSecond(0)
                    .plusSeconds(response.getExpiresIn().intValue())
                    .getMillis());
            // Both tokens are encrypted with the listener service id before being kept, so the
            // file never holds them in plain form.
            persistedCredentials.setAccessToken(encrypter.encrypt(response.getAccessToken(), listenerServiceId.getBytes(StandardCharsets.UTF_8)));
            persistedCredentials.setRefreshToken(encrypter.encrypt(response.getRefreshToken(), listenerServiceId.getBytes(StandardCharsets.UTF_8)));
            writeCredentialsFile();
        } catch (EncryptionException | IOException | WebApplicationException | ProcessingException e) {
            LOGGER.error("Failed to fetch new authentication.", e);
            // Any failure leaves no credentials, so the messaging and API getters fall back to the
            // enterprise name and password.
            persistedCredentials = null;
        }
    }

    private void refreshCredentials() {
        LOGGER.debug("Refreshing credentials.");
        try (AutoCloseableClient client = new AutoClosableClientImpl(webClient.get())) {
            RefreshTokenOauthRequest request = new RefreshTokenOauthRequest();
            // No basic auth is registered on this request; only the decrypted refresh token is
            // sent.
            request.setRefreshToken(decryptToken(persistedCredentials.getRefreshToken()));
            OauthResponse oauthResponse = client
                    .target(apiBaseUri)
                    .path("/auth/oauth")
                    .request()
                    .post(Entity.json(request), OauthResponse.class);
            // Only the expiry and access token are replaced; the stored refresh token is kept for
            // the next refresh.
            persistedCredentials.setExpirationTimeMillis(new DateTime(DateTimeZone.UTC)
                    .withMillisOfSecond(0)
                    .plusSeconds(oauthResponse.getExpiresIn().intValue())
                    .getMillis());
            persistedCredentials.setAccessToken(encrypter.encrypt(oauthResponse.getAccessToken(), listenerServiceId.getBytes(StandardCharsets.UTF_8)));
            writeCredentialsFile();
        } catch (ClientErrorException e) {
            // The server rejected the refresh token (expired or revoked): a new pair is fetched
            // with the password.
            LOGGER.error("Refresh rejected, fetching new authentication.", e);
            establishCredentials();
        } catch (IOException | EncryptionException | WebApplicationException | ProcessingException e) {
            // On any other failure the old, possibly expired credentials are kept, and the next
            // call tries the refresh again.
            LOGGER.error("Refresh failed!", e);
        }
    }

    @Override
    public boolean hasJwt() {
        // True whenever credentials are held, even if their access token has expired.
        return persistedCredentials != null;
    }

    @Override
    public String getMessagingUsername() {
        if (hasJwt()) {
            // For an id of abc this gives listener_service;abc, paired with the access token as
            // the password.
            return "listener_service;" + listenerServiceId;
        }
        return enterpriseName;
    }

    @Override
    public String getMessagingPassword() throws EncryptionException {
        if (hasJwt()) {
            return getJwt().getToken();
        }
        return decryptPassword(password);
    }

    @Override
    public String getApiUsername() {
        // A null username and password here mean token-based authentication is in use for API
        // calls.
        if (hasJwt()) return null;
        return enterpriseName;
    }

    @Override
    public String getApiPassword() throws EncryptionException {
        if (hasJwt()) return null;
        return decryptPassword(password);
    }
}
