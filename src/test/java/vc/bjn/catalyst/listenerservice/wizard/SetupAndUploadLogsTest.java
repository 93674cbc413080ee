package vc.bjn.catalyst.listenerservice.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vc.bjn.catalyst.listenerservice.Stubs.startStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.MainProcess;
import vc.bjn.catalyst.listenerservice.Stubs.StandIn;

/** --setup and --upload-logs with piped answers, as a user runs them. */
class SetupAndUploadLogsTest {

    @TempDir
    File dir;

    /**
     * The same encrypter class the service uses, so the test can both write and read encrypted
     * passwords.
     */
    private final AesSecretKeyPasswordEncrypter encrypter = new AesSecretKeyPasswordEncrypter();

    @Test
    void setupWritesTheConfigAndARerunOffersItsValuesAndKeepsOtherKeys() throws Exception {
        File config = new File(dir, "config.properties");
        // The two "required" messages show that blank answers are rejected for the user name and
        // the listener service ID, and a whitespace-only answer is rejected too. The final empty
        // line leaves the transport at its default, amqp.
        MainProcess main = MainProcess.run(dir, "\n  \nacme\nse cret\n\nls-1\n\n", Collections.emptyList(), "--setup");
        assertEquals(0, main.exitCode(), main.output());
        assertTrue(main.output().contains("Enterprise user name is required."), main.output());
        assertTrue(main.output().contains("Listener service ID is required."), main.output());
        Properties written = load(config);
        assertEquals("acme", written.getProperty("amqp.username"));
        // The password is stored encrypted, keyed on the user name's bytes, and keeps its inner
        // space.
        assertEquals("se cret", decrypt(written.getProperty("amqp.password"), "acme"));
        assertEquals("ls-1", written.getProperty("listenerServiceId"));
        assertEquals("amqp", written.getProperty("transport"));

        // Extra lines are appended in ISO 8859-1, the encoding Properties uses, to check that a
        // rerun keeps keys and comments it did not ask about.
        Files.write(config.toPath(), Arrays.asList("# local settings", "api.uri = http://127.0.0.1:1/api/"),
                StandardCharsets.ISO_8859_1, StandardOpenOption.APPEND);
        // A new user name with the password kept: it is encrypted again for the new name.
        main = MainProcess.run(dir, "acme2\n\n\nstomp\nwebstomp\n", Collections.emptyList(), "--setup");
        assertEquals(0, main.exitCode(), main.output());
        String output = main.output();
        assertTrue(output.contains("Enterprise user name [acme]:"), output);
        assertTrue(output.contains("Listener service ID [ls-1]:"), output);
        assertTrue(output.contains("Transport (amqp, webstomp or auto) [amqp]:"), output);
        assertTrue(output.contains("Transport must be one of"), output);
        written = load(config);
        assertEquals("acme2", written.getProperty("amqp.username"));
        assertEquals("se cret", decrypt(written.getProperty("amqp.password"), "acme2"));
        assertEquals("ls-1", written.getProperty("listenerServiceId"));
        assertEquals("webstomp", written.getProperty("transport"));
        assertEquals("http://127.0.0.1:1/api/", written.getProperty("api.uri"));
        assertTrue(new String(Files.readAllBytes(config.toPath()), StandardCharsets.ISO_8859_1)
                .contains("# local settings\n"));

        // Input that ends early writes nothing.
        byte[] before = Files.readAllBytes(config.toPath());
        main = MainProcess.run(dir, "other\n", Collections.emptyList(), "--setup");
        assertEquals(1, main.exitCode(), main.output());
        assertEquals(new String(before, StandardCharsets.ISO_8859_1),
                new String(Files.readAllBytes(config.toPath()), StandardCharsets.ISO_8859_1));
    }

    @Test
    void uploadLogsSendsTheLogsAndTheConfigWithoutPasswordsAndReportsARefusal() throws Exception {
        File uploads = new File(dir, "uploads");
        uploads.mkdir();
        StandIn api = startStandIn("api_server.py", "--port", "0", "--user", "acme", "--password", "right",
                "--upload-dir", uploads.getPath());
        try {
            int port = api.port;

            File logs = new File(dir, "logs");
            logs.mkdir();
            Files.write(new File(logs, "listenerservice.log").toPath(), "a log line\n".getBytes(StandardCharsets.UTF_8));
            File config = new File(dir, "config.properties");
            // The password is encrypted with the user name's bytes, as setup writes it, so the
            // upload can log in.
            String encrypted = encrypter.encrypt("right", "acme".getBytes(StandardCharsets.UTF_8));
            Files.write(config.toPath(), Arrays.asList("api.uri=http://127.0.0.1:" + port + "/api/",
                    "amqp.username=acme", "amqp.password=" + encrypted, "listenerServiceId=ls-1",
                    "proxy.password : proxysecret"), StandardCharsets.ISO_8859_1);

            MainProcess main = MainProcess.run(dir, "\nnobody\nme@example.com\n", Collections.emptyList(),
                    "--upload-logs");
            assertEquals(0, main.exitCode(), main.output());
            assertTrue(main.output().contains("Please enter an e-mail address."), main.output());
            assertTrue(main.output().contains("The logs were uploaded"), main.output());
            File[] saved = uploads.listFiles();
            assertEquals(1, saved.length, Arrays.toString(saved));
            Map<String, String> entries = unzip(saved[0]);
            assertEquals("a log line\n", entries.get("logs/listenerservice.log"));
            String uploadedConfig = entries.get("config.properties");
            assertTrue(uploadedConfig.contains("amqp.username=acme"), uploadedConfig);
            assertTrue(uploadedConfig.contains("amqp.password="), uploadedConfig);
            // The password key is still present, but neither the encrypted value nor the proxy
            // secret appears in the uploaded config.
            assertFalse(uploadedConfig.contains(encrypted), uploadedConfig);
            assertFalse(uploadedConfig.contains("proxysecret"), uploadedConfig);

            // A plaintext wrong password makes the API server answer 401. No second file may
            // appear in the upload directory.
            Files.write(config.toPath(), Arrays.asList("api.uri=http://127.0.0.1:" + port + "/api/",
                    "amqp.username=acme", "amqp.password=wrong", "listenerServiceId=ls-1"));
            main = MainProcess.run(dir, "me@example.com\n", Collections.emptyList(), "--upload-logs");
            assertTrue(main.output().contains("The upload failed: the API server at http://127.0.0.1:" + port
                    + "/api/ answered 401"), main.output());
            assertEquals(1, uploads.listFiles().length);
        } finally {
            api.process.destroy();
            api.process.waitFor();
        }
    }

    /**
     * Checks that the value is in encrypted form before decrypting it with the user name's bytes.
     */
    private String decrypt(String password, String username) throws Exception {
        assertTrue(encrypter.isEncryptedPassword(password), password);
        return encrypter.decrypt(password, username.getBytes(StandardCharsets.UTF_8));
    }

    private static Properties load(File file) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Maps each entry name to its content, read to the end of that entry and decoded as ISO
     * 8859-1.
     */
    private static Map<String, String> unzip(File file) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        return entries;
    }
}
