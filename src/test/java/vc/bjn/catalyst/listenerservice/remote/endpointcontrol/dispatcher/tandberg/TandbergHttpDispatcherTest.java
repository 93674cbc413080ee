package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vc.bjn.catalyst.listenerservice.Stubs.freePort;
import static vc.bjn.catalyst.listenerservice.Stubs.startStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.glassfish.jersey.client.AutoCloseableClient;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.BuiltInDialStyles;
import vc.bjn.catalyst.common.enums.EndpointValidatePasscodes;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExternalSystemException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.Stubs.StandIn;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.EndpointTargetFactory;
import vc.bjn.helios.common.marshal.XmlUtils;

/**
 * The dispatcher bean of the service's own Spring context (default profile) against the endpoint
 * stand-in in each firmware flavour, with the API server stand-in serving the macro.
 */
class TandbergHttpDispatcherTest {
    private static final List<Process> PROCESSES = new ArrayList<>();
    private static Path dir;
    /**
     * Kept fixed so a restarted API server listens where the context's api.uri already points.
     */
    private static int apiPort;
    private static Process api;
    private static AnnotationConfigApplicationContext context;
    private static TandbergHttpDispatcher dispatcher;
    private static TandbergApiClient apiClient;
    private static TandbergCommands commands;

    @BeforeAll
    static void startContext() throws Exception {
        dir = Files.createTempDirectory("dispatcher");
        apiPort = freePort();
        Path config = dir.resolve("config.properties");
        Files.write(config, Arrays.asList("api.uri=http://127.0.0.1:" + apiPort + "/api/",
                "listenerServiceId=ls-1", "amqp.username=acme", "amqp.password=secret",
                "http.server.ports=" + freePort(), "filename.credentials=" + dir.resolve("daemoncore.json")));
        // Set before refresh so ApplicationConfig reads this file when the context is built.
        System.setProperty(ApplicationConfig.CONFIG_PROPERTY, config.toString());
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("default");
        context.register(ApplicationConfig.class);
        context.refresh();
        dispatcher = context.getBean(TandbergHttpDispatcher.class);
        apiClient = context.getBean(TandbergApiClient.class);
        commands = context.getBean(TandbergCommands.class);
        // started after the context, which then uses the password and not a token
        // (a token would not outlive the restart below)
        api = startApi("1.0");
    }

    @AfterAll
    static void stop() {
        // The context may be null if startContext failed before creating it.
        if (context != null) {
            context.close();
        }
        PROCESSES.forEach(Process::destroy);
        // Cleared so later tests in the same JVM do not inherit this config path.
        System.clearProperty(ApplicationConfig.CONFIG_PROPERTY);
    }

    @Test
    void controlsCallsAndReadsStateOfEachFlavour() throws Exception {
        for (String flavour : Arrays.asList("CE", "TC", "F")) {
            Endpoint endpoint = endpoint(flavour);
            TandbergEndpointState state = state(endpoint);
            assertFalse(dispatcher.isCallActive(endpoint, null, state), flavour);
            assertFalse(dispatcher.isMicrophoneMuted(endpoint, null, state), flavour);
            assertEquals(flavour.equals("F"), state.configuration != null, flavour);
            // The reported software version starts with the flavour's first letter, e.g. "TC"
            // gives a version starting with "T".
            assertTrue(dispatcher.getSystemDetails(endpoint, null, state).getSoftwareVersion()
                    .toUpperCase().startsWith(flavour.substring(0, 1)), flavour);
            assertNotNull(dispatcher.getSystemDetails(endpoint, null, state).getSystemModelName(), flavour);
            assertNull(dispatcher.getCallActiveInfo(endpoint, null, state), flavour);

            Meeting meeting = meeting("m-" + flavour);
            assertTrue(dispatcher.pushMeetings(endpoint, BuiltInDialStyles.ANNEX_O.dialStyle, List.of(meeting), false));
            try (AutoCloseableClient client = context.getBean(EndpointTargetFactory.class).newAutoCloseableClient()) {
                Document bookings = apiClient.fetchState(client, endpoint, "/Bookings");
                assertEquals(List.of("m-" + flavour), texts(bookings, "/Bookings/Booking/Id"));
                assertEquals(List.of("12345.6789@sip.bridge.example"), texts(bookings, "//Dial/Number"));
            }

            // the booked number is dialled; a second dial during the call is skipped
            dispatcher.dial(endpoint, "12345.6789@sip.bridge.example");
            dispatcher.dial(endpoint, "99999@bridge.example");
            state = state(endpoint);
            assertTrue(dispatcher.isCallActive(endpoint, null, state), flavour);
            // Matching on local-name() ignores namespaces. Exactly one call that is not
            // Disconnected shows that the second dial did not add a call.
            assertEquals(1, XmlUtils.findNodesByXPath(state.status,
                    "/*/*[local-name() = 'Call'][@status != 'Disconnected']", false).size(), flavour);
            // While in the booked call, the call info is that booking's id.
            assertEquals("m-" + flavour, dispatcher.getCallActiveInfo(endpoint, null, state), flavour);
            // During the call, an empty push returns false when the last flag is false and true
            // when it is true.
            assertFalse(dispatcher.pushMeetings(endpoint, BuiltInDialStyles.ANNEX_O.dialStyle, List.of(), false));
            assertTrue(dispatcher.pushMeetings(endpoint, BuiltInDialStyles.ANNEX_O.dialStyle, List.of(), true));

            dispatcher.setMicrophoneMuted(endpoint, true);
            // A fresh state is fetched after each change, since the state object is a snapshot.
            assertTrue(dispatcher.isMicrophoneMuted(endpoint, null, state(endpoint)), flavour);
            dispatcher.setMicrophoneMuted(endpoint, false);
            assertFalse(dispatcher.isMicrophoneMuted(endpoint, null, state(endpoint)), flavour);

            dispatcher.hangUp(endpoint);
            assertFalse(dispatcher.isCallActive(endpoint, null, state(endpoint)), flavour);
        }
    }

    @Test
    void fallsBackToStatusXmlAndRefusesUnknownFirmware() throws Exception {
        Endpoint emptyStatus = endpoint("TC", "--empty-getxml-status");
        assertTrue(dispatcher.getSystemDetails(emptyStatus, null, state(emptyStatus))
                .getSoftwareVersion().startsWith("TC"));

        Endpoint oldCe = endpoint("CE", "--api-version", "3");
        // A CE endpoint reporting API version 3 is refused while its state is being fetched.
        assertThrows(UnsupportedOperationException.class, () -> state(oldCe));
    }

    @Test
    void wrongPasswordOrUnreachableEndpointIsAnExternalSystemFailure() throws Exception {
        Endpoint wrongPassword = endpoint("CE");
        wrongPassword.setPassword("wrong");
        assertThrows(ExternalSystemException.class, () -> state(wrongPassword));
        assertThrows(ExternalSystemException.class, () -> dispatcher.dial(wrongPassword, "1@bridge.example"));
        assertThrows(ExternalSystemException.class, () -> dispatcher.setMicrophoneMuted(wrongPassword, true));

        Endpoint unreachable = endpoint("CE");
        // A fresh free port with nothing listening makes the endpoint unreachable.
        unreachable.setAddress("http://127.0.0.1:" + freePort());
        assertThrows(ExternalSystemException.class, () -> dispatcher.hangUp(unreachable));
        assertThrows(ExternalSystemException.class, () -> dispatcher.pushMeetings(
                unreachable, BuiltInDialStyles.ANNEX_O.dialStyle, List.of(), true));
    }

    @Test
    void pushMeetingsInstallsUpdatesAndRemovesThePasscodeMacroOnCe() throws Exception {
        // The endpoint starts with its HTTP client off and one allowed-host regex. The assertions
        // below show the push adds the API server host, 127\.0\.0\.1, after the existing entry.
        Endpoint endpoint = endpoint("CE", "--http-client", "Off", "--allowed-host", "example\\.org");
        push(endpoint, BuiltInDialStyles.ANNEX_O);
        String installed = onlyMacro(endpoint, "True");
        // The API server was started with macro version "1.0", which shows up in the macro name as
        // " - 1_0 - ".
        assertTrue(installed.contains(" - 1_0 - "), installed);
        TandbergEndpointState state = state(endpoint);
        Document hosts = apiClient.sendCommand(endpoint, commands.getHttpClientAllowedHostnames(state));
        assertEquals(List.of("example\\.org", "127\\.0\\.0\\.1"), texts(hosts, "//HostName/Expression"));
        Document cas = apiClient.sendCommand(endpoint, commands.listTrustedRootCertificateAuthorities(state));
        // Exactly one trusted root CA is listed after the push, with this fingerprint.
        assertEquals(List.of("5fb7ee0633e259dbad0c4c9ae6d38f1a61c7dc25"), texts(cas, "//Details/Fingerprint"));

        // a newer version on the API server replaces the script under the new name
        api.destroy();
        // Waiting for the old process to exit frees apiPort before the new server binds it.
        api.waitFor();
        api = startApi("1.1");
        push(endpoint, BuiltInDialStyles.ANNEX_O);
        String upgraded = onlyMacro(endpoint, "True");
        // Only the version segment of the name changes, e.g. " - 1_0 - " becomes " - 1_1 - ", and
        // there is still exactly one active macro.
        assertEquals(installed.replace(" - 1_0 - ", " - 1_1 - "), upgraded);

        // another dial style renames it
        push(endpoint, BuiltInDialStyles.IP_PLUS);
        String renamed = onlyMacro(endpoint, "True");
        assertNotEquals(upgraded, renamed);
        assertTrue(renamed.contains(" - 1_1 - "), renamed);

        // a deactivated macro is left alone
        apiClient.sendCommand(endpoint, commands.setMacroActive(renamed, false, state(endpoint)));
        push(endpoint, BuiltInDialStyles.ANNEX_O);
        assertEquals(renamed, onlyMacro(endpoint, "False"));

        // without passcode validation the macro is removed
        endpoint.setValidatePasscodes(null);
        push(endpoint, BuiltInDialStyles.ANNEX_O);
        assertTrue(texts(macros(endpoint), "//Macro/Name").isEmpty());
    }

    @Test
    void quotedValueKeepsItsColonsAndSpaces() throws Exception {
        // The command is only built, not sent. Its Remove/Name text must keep the colons and
        // spaces of the name exactly.
        Document remove = commands.removeMacro("Passcode 10:30 - a:b", state(endpoint("CE")));
        assertEquals(List.of("Passcode 10:30 - a:b"), texts(remove, "//Remove/Name"));
    }

    private static void push(Endpoint endpoint, BuiltInDialStyles dialStyle) throws Exception {
        assertTrue(dispatcher.pushMeetings(endpoint, dialStyle.dialStyle, List.of(meeting("m")), false));
    }

    /**
     * Asserts that exactly one macro exists with the expected Active text, and returns that
     * macro's name.
     */
    private static String onlyMacro(Endpoint endpoint, String active) throws Exception {
        Document macros = macros(endpoint);
        assertEquals(List.of(active), texts(macros, "//Macro/Active"));
        return texts(macros, "//Macro/Name").get(0);
    }

    private static Document macros(Endpoint endpoint) throws Exception {
        return apiClient.sendCommand(endpoint, commands.listMacros(state(endpoint)));
    }

    /**
     * Each call opens its own client and closes it once the state is fetched.
     */
    private static TandbergEndpointState state(Endpoint endpoint) throws Exception {
        try (AutoCloseableClient client = context.getBean(EndpointTargetFactory.class).newAutoCloseableClient()) {
            return dispatcher.fetchEndpointState(endpoint, client);
        }
    }

    /**
     * Returns the text content of each node the XPath matches.
     */
    private static List<String> texts(Document document, String xpath) {
        return XmlUtils.findNodesByXPath(document, xpath, false).stream()
                .map(Node::getTextContent).collect(Collectors.toList());
    }

    /**
     * Meeting id 12345 and passcode 6789 produce the dial number the flavour test expects. The
     * meeting starts an hour ahead and lasts an hour.
     */
    private static Meeting meeting(String id) {
        Meeting meeting = new Meeting();
        meeting.setId(id);
        meeting.setTitle("Weekly " + id);
        meeting.setMeetingId("12345");
        meeting.setPasscode("6789");
        meeting.setStart(DateTime.now().plusHours(1));
        meeting.setEnd(DateTime.now().plusHours(2));
        return meeting;
    }

    private static Endpoint endpoint(String flavour, String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of("--flavour", flavour, "--password", "pw"));
        args.addAll(Arrays.asList(options));
        Endpoint endpoint = new Endpoint();
        endpoint.setName(flavour);
        endpoint.setAddress("http://127.0.0.1:" + start("cisco_endpoint.py", args).port);
        endpoint.setUsername("admin");
        endpoint.setPassword("pw");
        endpoint.setSignalingProtocol(SignalingProtocol.SIP);
        endpoint.setAddressStyle(AddressStyle.HOSTNAME);
        endpoint.setValidatePasscodes(EndpointValidatePasscodes.ENABLED);
        return endpoint;
    }

    /**
     * Always binds apiPort, with the user and password the context's config holds, so a restart
     * stays reachable.
     */
    private static Process startApi(String macroVersion) throws Exception {
        return start("api_server.py", List.of("--port", String.valueOf(apiPort), "--user", "acme", "--password",
                "secret", "--macro-version", macroVersion, "--macro-file", "stubs/ghostdance-1.js")).process;
    }

    /** Starts a stand-in of stubs/ on a free port (unless given), stopped after all tests. */
    private static StandIn start(String script, List<String> args) throws Exception {
        // The process is registered before returning, so stop() destroys it even if the test
        // fails.
        StandIn standIn = startStandIn(script, args.toArray(new String[0]));
        PROCESSES.add(standIn.process);
        return standIn;
    }
}
