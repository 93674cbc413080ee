/*
 * Runs the program's command-line tools in a separate JVM through MainProcess and checks their
 * exit codes and everything they print. Key generation is checked by rebuilding the printed public
 * key and the written private key and comparing their RSA values. Proxy detection is checked by
 * parsing the whole output as one JSON document. The code listener is checked by sending it HTTP
 * requests once it accepts connections.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vc.bjn.catalyst.listenerservice.Stubs.freePort;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line tools -DgenerateKeyPair, -DdetectProxy and -DwaitForCode, run as a user runs them. */
class CommandLineToolsTest {

    @TempDir
    File dir;

    @Test
    void generateKeyPairPrintsThePublicKeyOfTheWrittenPrivateKeyAndNeverOverwritesIt() throws Exception {
        File keyFile = new File(dir, "key.der");
        // run closes stdin without writing to it and waits up to 120 seconds for the process to
        // end.
        MainProcess main = MainProcess.run(dir, null,
                Arrays.asList("-DgenerateKeyPair", "-DprivateKeyDestination=" + keyFile));
        assertEquals(0, main.exitCode(), main.output());
        // The whole output, stderr included, must be exactly one line: the Base64 X.509 encoding
        // of the public key.
        String[] lines = main.output().trim().split("\\R");
        assertEquals(1, lines.length, main.output());
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPublicKey publicKey = (RSAPublicKey) rsa.generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(lines[0])));
        byte[] privateBytes = Files.readAllBytes(keyFile.toPath());
        // The file holds the private key as raw PKCS#8 DER; the cast needs the CRT form, which
        // carries the public exponent.
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(privateBytes));
        // Equal modulus and public exponent show that the printed key belongs to the written
        // private key.
        assertEquals(privateKey.getModulus(), publicKey.getModulus());
        assertEquals(privateKey.getPublicExponent(), publicKey.getPublicExponent());

        main = MainProcess.run(dir, null,
                Arrays.asList("-DgenerateKeyPair", "-DprivateKeyDestination=" + keyFile));
        // A second run on the same path must exit with 2, print only the refusal, and leave the
        // file unchanged byte for byte.
        assertEquals(2, main.exitCode(), main.output());
        assertEquals("File already exists.", main.output().trim());
        assertArrayEquals(privateBytes, Files.readAllBytes(keyFile.toPath()));
    }

    @Test
    void detectProxyPrintsOnlyTheProxyJavaPicksForTheApiUri() throws Exception {
        // Only the port number matters here; the test starts nothing on it.
        int proxyPort = freePort();
        JsonNode none = detectProxy();
        assertFalse(none.get("proxyRelay").asBoolean(), none.toString());

        JsonNode proxy = detectProxy("-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + proxyPort);
        assertTrue(proxy.get("proxyRelay").asBoolean(), proxy.toString());
        // The proxy URI is expected with an http scheme even though it came from the https.proxy
        // properties.
        assertEquals("http://127.0.0.1:" + proxyPort, proxy.get("proxyUri").asText());

        // The https proxy does not apply to an http API server.
        File config = new File(dir, "config.properties");
        Files.write(config.toPath(), Collections.singletonList("api.uri=http://api.invalid/api/"));
        JsonNode plainApi = detectProxy("-Dconfig.file=" + config, "-Dhttps.proxyHost=127.0.0.1",
                "-Dhttps.proxyPort=" + proxyPort);
        assertFalse(plainApi.get("proxyRelay").asBoolean(), plainApi.toString());
    }

    private JsonNode detectProxy(String... jvmArgs) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(jvmArgs));
        args.add("-DdetectProxy");
        MainProcess main = MainProcess.run(dir, null, args);
        assertEquals(0, main.exitCode(), main.output());
        // The whole output (stdout and stderr) must be the JSON document alone.
        return new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).readTree(main.output());
    }

    @Test
    void waitForCodeRejectsARequestWithoutCodeAndPrintsTheCodeOfTheNext() throws Exception {
        MainProcess main = MainProcess.start(dir, Collections.singletonList("-DwaitForCode"));
        try {
            // Polls for up to 60 seconds until the listener accepts a connection; a refused
            // connection raises IOException, and the loop fails early if the process has already
            // exited.
            long end = System.currentTimeMillis() + 60000;
            int status;
            while (true) {
                try {
                    status = get("http://127.0.0.1:49374/");
                    break;
                } catch (IOException e) {
                    assertTrue(main.process.isAlive() && System.currentTimeMillis() < end, main.output());
                    Thread.sleep(200);
                }
            }
            // A request without a code parameter gets 400 and leaves the tool running; the next
            // one, with code=abc, gets 200.
            assertEquals(400, status);
            assertTrue(main.process.isAlive(), main.output());
            assertEquals(200, get("http://127.0.0.1:49374/?code=abc"));
            // The tool then exits on its own with 0 and prints the code as a line of its own.
            assertEquals(0, main.waitFor(30), main.output());
            assertTrue(Arrays.asList(main.output().split("\\R")).contains("abc"), main.output());
        } finally {
            // Kills the process if an assertion failed before it exited, so nothing is left
            // listening on the port.
            main.stop();
        }
    }

    /**
     * Returns only the status; getResponseCode reports 400 rather than throwing, which the first
     * request relies on.
     */
    private static int get(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
