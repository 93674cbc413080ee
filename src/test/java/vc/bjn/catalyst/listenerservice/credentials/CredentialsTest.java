/*
 * Tests the encrypt-password command and the default-profile CredentialsManager against a python
 * API server from stubs/, and in one case against tinyproxy. Each case builds a small Spring
 * context over a map of properties, so the manager is created, and already fetches or loads its
 * token, at refresh. The case also records its contexts and processes, which the AfterEach hook
 * closes and destroys. The token case rewrites the credentials file daemoncore.json between
 * contexts, so each new context starts from the changed stored state. Passwords are encrypted with
 * the user name's UTF-8 bytes as the key, and stored tokens with the listener service id's bytes.
 */
package vc.bjn.catalyst.listenerservice.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vc.bjn.catalyst.listenerservice.Stubs.freePort;
import static vc.bjn.catalyst.listenerservice.Stubs.startStandIn;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.MainProcess;
import vc.bjn.catalyst.listenerservice.Stubs.StandIn;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.config.QualifiedHttpClientConfig;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;
import vc.bjn.catalyst.storm.client.StormClient;
import vc.bjn.catalyst.storm.client.StormClientBuilder;
import vc.bjn.helios.spring.config.HttpClientConfig;

/**
 * --encrypt-password and the token handling of the default-profile credentials manager, against the API
 * server stand-in (and tinyproxy for the relay proxy).
 */
class CredentialsTest {

    private static final String ID = "5e0c1f3a-listener";

    /**
     * A new directory per test, so one test's credentials file never reaches another.
     */
    @TempDir
    File dir;

    /**
     * Filled as tests start processes and contexts, and emptied of work only by stop, which runs
     * even when a test fails.
     */
    private final List<Process> processes = new ArrayList<>();
    private final List<AnnotationConfigApplicationContext> contexts = new ArrayList<>();

    @AfterEach
    void stop() {
        contexts.forEach(AnnotationConfigApplicationContext::close);
        processes.forEach(Process::destroy);
    }

    @Test
    void encryptedPasswordIsReadBackOnlyForItsUser() throws Exception {
        MainProcess main = MainProcess.run(dir, null, Collections.emptyList(),
                "--encrypt-password", "alice", "s3cret pw");
        assertEquals(0, main.exitCode(), main.output());
        // Picks the first output line that starts with {AES}, skipping any other output; without
        // such a line the test fails and shows the whole output.
        String encrypted = Arrays.stream(main.output().split("\\R")).filter(l -> l.startsWith("{AES}"))
                .findFirst().orElseThrow(() -> new AssertionError(main.output()));

        // A free port that nothing serves, so the token request fails and both managers stay in
        // password mode (hasJwt false).
        String noApi = "http://127.0.0.1:" + freePort() + "/api/";
        CredentialsManager alice = credentials(noApi, "alice", encrypted, null);
        assertFalse(alice.hasJwt());
        // In password mode the one decrypted password serves the API and messaging, under the
        // configured user name.
        assertEquals("s3cret pw", alice.getApiPassword());
        assertEquals("s3cret pw", alice.getMessagingPassword());
        assertEquals("alice", alice.getMessagingUsername());

        // The same ciphertext under another user name: the user name is the key, so decrypting
        // fails with EncryptionException once the password is asked for.
        CredentialsManager bob = credentials(noApi, "bob", encrypted, null);
        assertFalse(bob.hasJwt());
        assertThrows(EncryptionException.class, bob::getApiPassword);

        PasswordDecryptionService service = new PasswordDecryptionService();
        assertEquals("s3cret pw", service.decryptPassword(encrypted, "alice"));
        assertThrows(EncryptionException.class, () -> service.decryptPassword(encrypted, "bob"));
        // A value that is not an encrypted one comes back unchanged, whatever the user.
        assertEquals("plain", service.decryptPassword("plain", "bob"));
    }

    @Test
    void tokenIsObtainedStoredEncryptedAndRefreshedNearExpiry() throws Exception {
        // This server issues tokens only for this user and password.
        String api = apiServer("ent", "pw");
        // With a reachable API the manager switches to token mode: the messaging user becomes
        // listener_service;ID, the API password is null and the messaging password is the access
        // token.
        CredentialsManager manager = credentials(api, "ent", encrypt("pw", "ent"), null);
        assertTrue(manager.hasJwt());
        assertEquals("listener_service;" + ID, manager.getMessagingUsername());
        assertEquals(null, manager.getApiPassword());
        String token = manager.getJwt().getToken();
        assertEquals(token, manager.getMessagingPassword());
        assertEquals(token, manager.getJwt().getToken(), "refreshed an hour before expiry");

        File file = new File(dir, "daemoncore.json");
        // The credentials file must be readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
        Map<String, Object> stored = new ObjectMapper().readValue(file, Map.class);
        String storedAccess = (String) stored.get("accessToken");
        String storedRefresh = (String) stored.get("refreshToken");
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(token));
        assertEquals(token, new AesSecretKeyPasswordEncrypter().decrypt(storedAccess, ID.getBytes(StandardCharsets.UTF_8)));
        long expiry = ((Number) stored.get("expirationTimeMillis")).longValue();
        // Expiry must be an hour (3,600,000 ms) from now, within a minute: with now at 1,000,000,
        // any value strictly between 4,540,000 and 4,660,000 passes.
        assertTrue(Math.abs(expiry - System.currentTimeMillis() - 3_600_000) < 60_000, "expiry " + expiry);
        // The test reads a 404 for a path the server does not serve as the server having accepted
        // the bearer token.
        assertEquals(404, bearerStatus(api, manager), "the stand-in takes the token");

        // A stored token within a minute of its expiry is refreshed when the next service starts.
        stored.put("expirationTimeMillis", System.currentTimeMillis() + 30_000);
        new ObjectMapper().writeValue(file, stored);
        // A new context reads the rewritten file at start and sees a token expiring in 30 s.
        CredentialsManager restarted = credentials(api, "ent", encrypt("pw", "ent"), null);
        String refreshed = restarted.getJwt().getToken();
        assertNotEquals(token, refreshed);
        Map<?, ?> rewritten = new ObjectMapper().readValue(file, Map.class);
        // A refresh keeps the stored refresh token and writes a new expiry more than 3,000,000 ms
        // (50 minutes) ahead.
        assertEquals(storedRefresh, rewritten.get("refreshToken"));
        assertTrue(((Number) rewritten.get("expirationTimeMillis")).longValue() > System.currentTimeMillis() + 3_000_000);
        assertEquals(404, bearerStatus(api, restarted));

        // A refresh token that the server rejects is replaced by a new pair, fetched with the password.
        stored.put("refreshToken", new AesSecretKeyPasswordEncrypter().encrypt("revoked", ID.getBytes(StandardCharsets.UTF_8)));
        // The rejected refresh token is encrypted under the service id, so the manager can read it
        // and send it.
        new ObjectMapper().writeValue(file, stored);
        CredentialsManager renewed = credentials(api, "ent", encrypt("pw", "ent"), null);
        assertNotEquals(stored.get("refreshToken"), new ObjectMapper().readValue(file, Map.class).get("refreshToken"));
        assertEquals(404, bearerStatus(api, renewed));
    }

    @Test
    void wrongPasswordLeavesPasswordMode() throws Exception {
        String api = apiServer("ent", "pw");
        // The server rejects this password, so no token is obtained.
        CredentialsManager manager = credentials(api, "ent", encrypt("wrong", "ent"), null);
        assertFalse(manager.hasJwt());
        assertEquals(null, manager.getJwt());
        assertEquals("ent", manager.getMessagingUsername());
        assertEquals("wrong", manager.getMessagingPassword());
        // In password mode nothing is written to the credentials file.
        assertFalse(new File(dir, "daemoncore.json").exists());
    }

    @Test
    void relayRequestsGoThroughTheProxy() throws Exception {
        int proxyPort = freePort();
        File log = new File(dir, "tinyproxy.log");
        File conf = new File(dir, "tinyproxy.conf");
        Files.write(conf.toPath(), Arrays.asList("Port " + proxyPort, "Listen 127.0.0.1", "Timeout 30",
                "LogFile \"" + log + "\"", "LogLevel Info", "MaxClients 10", "Allow 127.0.0.1"));
        // -d keeps tinyproxy in the foreground, so the Process handle tracks it and stop can end
        // it.
        processes.add(new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "tinyproxy.out")).start());
        String api = apiServer("ent", "pw");
        // Tries to connect up to 100 times, 100 ms apart (about 10 s); a refused connection means
        // tinyproxy is not listening yet.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", proxyPort)) {
                break;
            } catch (IOException e) {
                assertTrue(i < 100, "tinyproxy does not listen");
                Thread.sleep(100);
            }
        }
        CredentialsManager manager = credentials(api, "ent", "pw", "http://127.0.0.1:" + proxyPort);
        assertTrue(manager.hasJwt());
        String proxied = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The token request to auth/oauth under the API root appears in the proxy log, so it went
        // through tinyproxy.
        assertTrue(proxied.contains(api + "auth/oauth"), proxied);
    }

    /**
     * Builds a context with only the credentials manager and the beans it uses, under the default
     * profile. The test property source is added first, so its values take precedence over any
     * other source. A null proxy leaves proxy.relay unset.
     */
    private CredentialsManager credentials(String api, String user, String password, String proxy) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("listenerServiceId", ID);
        properties.put("amqp.username", user);
        properties.put("amqp.password", password);
        properties.put("api.uri", api);
        properties.put("filename.credentials", new File(dir, "daemoncore.json").getPath());
        if (proxy != null) {
            properties.put("proxy.relay", "true");
            properties.put("proxy.uri", proxy);
        }
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Recorded before refresh, so stop still closes a context whose refresh throws.
        contexts.add(context);
        context.getEnvironment().setActiveProfiles("default");
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        context.register(Mapper.class, HttpClientConfig.class, QualifiedHttpClientConfig.class,
                PasswordDecryptionService.class, CredentialsManagerImpl.class);
        context.refresh();
        return context.getBean(CredentialsManager.class);
    }

    /** Status of a bearer-authenticated GET through a StormClient built on the token. */
    private static int bearerStatus(String api, CredentialsManager manager) {
        // Builds a StormClient whose credentials come from the manager's getJwt;
        // try-with-resources closes it after the single GET.
        try (StormClient client = new StormClientBuilder().apiRoot(api).credentials(manager::getJwt).build()) {
            return client.target().path("macros/none.js").request().get().getStatus();
        }
    }

    private String apiServer(String user, String password) throws Exception {
        // Port 0 lets the server pick its own port, read back from its "listening on" line; the
        // returned root ends in /api/, the base that auth/oauth and macros/ paths are appended to.
        StandIn api = startStandIn("api_server.py", "--port", "0", "--user", user, "--password", password);
        processes.add(api.process);
        return "http://127.0.0.1:" + api.port + "/api/";
    }

    private static String encrypt(String password, String user) {
        return new AesSecretKeyPasswordEncrypter().encrypt(password, user.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Supplies the context's ObjectMapper, made by ApplicationConfig so it is configured as the
     * application's, without registering the rest of ApplicationConfig.
     */
    @Configuration
    static class Mapper {
        @Bean
        ObjectMapper objectMapper() {
            return new ApplicationConfig().objectMapper();
        }
    }
}
