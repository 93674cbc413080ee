package vc.bjn.catalyst.listenerservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static vc.bjn.catalyst.listenerservice.Stubs.startStandIn;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.Stubs.StandIn;

/**
 * -DautodiscoverExchange and -DtestExchange run as a user runs them, against the Exchange stand-in on
 * localhost:443 (autodiscover is always on port 443). Names resolve from a hosts file holding only
 * localhost, so the second autodiscover host (autodiscover.localhost) fails without a DNS query.
 */
class ExchangeDiscoveryTest {
    private static final String USER = "user@localhost";
    private static final String PASSWORD = "Exchange-Secret1";
    private static final String EWS_URL = "https://localhost/EWS/Exchange.asmx";

    @TempDir
    static Path dir;

    private static Process exchange;

    @BeforeAll
    static void startExchange() throws Exception {
        StandIn standIn = startStandIn("exchange_server.py", "--port", "443", "--user", USER, "--password", PASSWORD);
        exchange = standIn.process;
        assertEquals(443, standIn.port);
        Files.write(dir.resolve("hosts"), "127.0.0.1 localhost\n".getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stopExchange() throws Exception {
        exchange.destroy();
        exchange.waitFor();
    }

    private static MainProcess start(String job, String password, String... more) throws Exception {
        // config.file names a file that the test never creates.
        List<String> jvmArgs = new ArrayList<>(Arrays.asList("-D" + job, "-Dusername=" + USER,
                "-Djdk.net.hosts.file=" + dir.resolve("hosts"), "-Dconfig.file=" + dir.resolve("none.properties")));
        // A null password leaves the option out entirely, which the missing-password case relies
        // on.
        if (password != null) {
            jvmArgs.add("-Dpassword=" + password);
        }
        // The extra options go after the common ones, so a test can add -DsoapUri.
        jvmArgs.addAll(Arrays.asList(more));
        return MainProcess.start(dir.toFile(), jvmArgs);
    }

    private static void assertFails(MainProcess main, String message) throws Exception {
        // A failure must exit with 1 within 120 seconds and print only its error line.
        assertEquals(1, main.waitFor(120), main.output());
        assertEquals(message, main.output().trim());
    }

    @Test
    void autodiscoverPrintsTheEwsUrlThatTestExchangeThenReaches() throws Exception {
        // The password in the --encrypt-password form, keyed on the user name.
        String encrypted = new AesSecretKeyPasswordEncrypter().encrypt(PASSWORD, USER.getBytes(StandardCharsets.UTF_8));
        MainProcess main = start("autodiscoverExchange", encrypted);
        assertEquals(0, main.waitFor(120), main.output());
        // The whole output must parse as JSON with a soapUri member.
        String soapUri = new ObjectMapper().readTree(main.output()).get("soapUri").asText();
        assertEquals(EWS_URL, soapUri);

        // Here the plain password is passed, whereas autodiscover got the encrypted form, so both
        // forms of -Dpassword are exercised.
        main = start("testExchange", PASSWORD, "-DsoapUri=" + soapUri);
        assertEquals(0, main.waitFor(120), main.output());
        // Success prints nothing at all.
        assertEquals("", main.output().trim());
    }

    @Test
    void wrongPasswordOrSoapUriOrMissingPasswordFail() throws Exception {
        // All four processes start before any of them is awaited, so their runs overlap and the
        // test lasts about as long as the slowest.
        MainProcess autodiscover = start("autodiscoverExchange", "wrong");
        MainProcess testWrongPassword = start("testExchange", "wrong", "-DsoapUri=" + EWS_URL);
        MainProcess testWrongUri = start("testExchange", PASSWORD, "-DsoapUri=https://localhost/EWS/Nothing.asmx");
        MainProcess missingPassword = start("autodiscoverExchange", null);
        assertFails(autodiscover, "Error: unable to autodiscover Exchange server");
        assertFails(testWrongPassword, "Error: Exchange server connection test failed");
        assertFails(testWrongUri, "Error: Exchange server connection test failed");
        assertFails(missingPassword, "Error: password is required, e.g. java -DautodiscoverExchange "
                + "-Dusername=user@corp.com -Dpassword=Password123 -Ddomain=corp -jar listenerservice.jar");
    }
}
