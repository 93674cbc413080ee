/*
 * Starts the service once for the class with a generated config.properties, waits until its SIP
 * server reports the TLS port, then talks to it as a client. HTTPS checks use an SSLContext that
 * trusts only the key in tls-server.jks. SIP checks send hand-written requests through a NIST SIP
 * stack listening on UDP, TCP and TLS. A listener puts every response into a shared queue that
 * send clears and polls. All tests share that one process and queue.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static vc.bjn.catalyst.listenerservice.Stubs.freePort;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.address.SipURI;
import javax.sip.header.ContactHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vc.bjn.catalyst.listenerservice.remote.sip.NonStupidProperties;
import vc.bjn.catalyst.listenerservice.remote.sip.TlsNetworkLayer;

/**
 * The service's HTTPS listener, SIP redirect server and user switch, on the program started as a user
 * starts it (no broker: it keeps retrying the broker meanwhile). As root it runs with
 * -Drunas.user=nobody, from a copy of the class path that nobody can read.
 */
class ServiceListenersTest {
    /**
     * Decided from the JVM's user name; the user switch and the root-only test depend on it.
     */
    private static final boolean ROOT = "root".equals(System.getProperty("user.name"));

    @TempDir
    static Path dir;
    static int[] httpsPorts;
    static MainProcess main;
    static SSLContext trustingServerKey;
    static SipStack clientStack;
    static SipProvider client;
    static MessageFactory messages;
    static final BlockingQueue<Response> responses = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        // Lets other users enter and list the directory that the switched process works in.
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
        httpsPorts = new int[] { freePort(), freePort() };
        // The API and broker ports are free ports with nothing listening, so neither can be
        // reached; the two HTTPS ports are the ones the test connects to.
        Files.write(dir.resolve("config.properties"), List.of("api.uri=http://127.0.0.1:" + freePort() + "/api/",
                "amqp.host=127.0.0.1", "amqp.port=" + freePort(), "amqp.username=acme", "amqp.password=secret",
                "http.server.ports=" + httpsPorts[0] + "," + httpsPorts[1]));
        List<String> jvmArgs = new ArrayList<>();
        String classPath = System.getProperty("java.class.path");
        if (ROOT) {
            jvmArgs.add("-Drunas.user=nobody");
            // MainProcess.start reads java.class.path, so the property is swapped for the readable
            // copy only for the launch and restored in the finally block.
            System.setProperty("java.class.path", readableCopy(classPath));
        }
        try {
            main = MainProcess.start(dir.toFile(), jvmArgs);
        } finally {
            System.setProperty("java.class.path", classPath);
        }
        // This log line marks the service as ready; up to 120 seconds are allowed.
        main.awaitOutput("SIP redirection server listening on TLS port 5061", 120);

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = ServiceListenersTest.class.getResourceAsStream("/tls-server.jks")) {
            // A null password loads the store without an integrity check; here it only supplies
            // trust material.
            keyStore.load(in, null);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        // This context trusts only the test server's certificate, so a handshake succeeds only
        // when the service presents that key.
        trustingServerKey = SSLContext.getInstance("TLSv1.2");
        trustingServerKey.init(null, trust.getTrustManagers(), null);

        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties properties = new NonStupidProperties();
        properties.setProperty("javax.sip.STACK_NAME", "test-client");
        properties.setProperty("gov.nist.javax.sip.NETWORK_LAYER", TlsNetworkLayer.class.getName());
        // The network layer receives the SSL context through the properties, so the client's TLS
        // connections use the same trust.
        properties.put(TlsNetworkLayer.SSL_CONTEXT_PROPERTY, trustingServerKey);
        clientStack = factory.createSipStack(properties);
        messages = factory.createMessageFactory();
        // The first listening point creates the provider and the rest are added to it, so one
        // provider can send over any of the three transports.
        for (String transport : new String[] { "udp", "tcp", "tls" }) {
            javax.sip.ListeningPoint point = clientStack.createListeningPoint("127.0.0.1", freePort(), transport);
            if (client == null) {
                client = clientStack.createSipProvider(point);
            } else {
                client.addListeningPoint(point);
            }
        }
        // A dynamic proxy implements every SipListener callback; only processResponse acts, and
        // null suits the others because they return nothing.
        client.addSipListener((SipListener) Proxy.newProxyInstance(SipListener.class.getClassLoader(),
                new Class<?>[] { SipListener.class }, (proxy, method, args) -> {
                    if (method.getName().equals("processResponse")) {
                        responses.add(((ResponseEvent) args[0]).getResponse());
                    }
                    return null;
                }));
    }

    @AfterAll
    static void stop() throws Exception {
        if (clientStack != null) {
            clientStack.stop();
        }
        if (main != null) {
            main.stop();
        }
    }

    @Test
    void httpsListenerAnswersTlsOnEachPortWithItsKey() throws Exception {
        for (int port : httpsPorts) {
            try (SSLSocket socket = (SSLSocket) trustingServerKey.getSocketFactory().createSocket("127.0.0.1", port)) {
                socket.startHandshake();
                assertEquals("CN=localhost", socket.getSession().getPeerPrincipal().getName());
            }
        }
    }

    @Test
    void inviteIsRedirectedToTheMeetingOverEachTransport() throws Exception {
        for (String transport : new String[] { "udp", "tcp", "tls" }) {
            assertRedirect(send("INVITE", "1234%40meet.example", transport), "1234", "meet.example");
        }
        // A user without an at sign is redirected to user meet at that host.
        assertRedirect(send("INVITE", "room.example", "udp"), "meet", "room.example");
    }

    @Test
    void requestWithoutHandlerGetsNoResponseAndInvitesAreStillAnswered() throws Exception {
        // OPTIONS gets nothing within send's 3-second wait, and an INVITE sent right after is
        // still redirected.
        assertNull(send("OPTIONS", "1234%40meet.example", "udp"));
        assertRedirect(send("INVITE", "55%40meet.example", "udp"), "55", "meet.example");
    }

    @Test
    void runsAsTheRunAsUserWithItsLogFile() throws Exception {
        assumeTrue(ROOT, "switching users needs root");
        // On Linux the owner of /proc/<pid> is the user the process runs as.
        assertEquals("nobody", Files.getOwner(Paths.get("/proc/" + main.process.pid())).getName());
        assertEquals("nobody", Files.getOwner(dir.resolve("logs/listenerservice.log")).getName());
    }

    private static Response send(String method, String user, String transport) throws Exception {
        int port = client.getListeningPoint(transport).getPort();
        long id = System.nanoTime();
        String request = String.format("%1$s sip:%2$s@127.0.0.1:%3$d;transport=%4$s SIP/2.0\r\n"
                + "Via: SIP/2.0/%4$S 127.0.0.1:%5$d\r\nMax-Forwards: 70\r\n"
                + "From: <sip:caller@127.0.0.1>;tag=%6$d\r\nTo: <sip:%2$s@127.0.0.1>\r\n"
                + "Call-ID: %6$d@127.0.0.1\r\nCSeq: 1 %1$s\r\nContact: <sip:caller@127.0.0.1:%5$d;transport=%4$s>\r\n"
                + "Content-Length: 0\r\n\r\n", method, user, transport.equals("tls") ? 5061 : 5060, transport, port, id);
        // Drops responses left over from earlier requests, so the poll sees only this one's.
        responses.clear();
        client.getNewClientTransaction(messages.createRequest(request)).sendRequest();
        // An INVITE gets 20 seconds and anything else 3; poll returns null on timeout, which is
        // how a missing response shows up.
        return responses.poll(method.equals("INVITE") ? 20 : 3, TimeUnit.SECONDS);
    }

    private static void assertRedirect(Response response, String user, String host) {
        assertEquals(302, response.getStatusCode());
        ContactHeader contact = (ContactHeader) response.getHeader(ContactHeader.NAME);
        String displayName = contact.getAddress().getDisplayName();
        assertTrue(displayName != null && !displayName.isEmpty(), "Contact has no display name");
        assertEquals(user, ((SipURI) contact.getAddress().getURI()).getUser());
        assertEquals(host, ((SipURI) contact.getAddress().getURI()).getHost());
        // The To header must carry the same display name as the Contact.
        assertEquals(displayName, ((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getDisplayName());
    }

    /** Copies the class path where the switched process can still read it (it opens jars lazily). */
    private static String readableCopy(String classPath) throws Exception {
        Path copy = Files.createDirectories(Paths.get(dir.toString(), "cp"));
        List<String> entries = new ArrayList<>();
        for (String entry : classPath.split(File.pathSeparator)) {
            Path source = Paths.get(entry);
            // Index prefixes keep apart entries with the same file name and preserve class path
            // order.
            Path target = copy.resolve(entries.size() + "-" + source.getFileName());
            if (Files.isDirectory(source)) {
                // Files.walk yields each directory before its contents, so copying the directory
                // creates it first and its files then land inside.
                try (Stream<Path> files = Files.walk(source)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            } else if (Files.exists(source)) {
                Files.copy(source, target);
            }
            // Each entry is listed even when its source is missing, so the new class path keeps
            // every position.
            entries.add(target.toString());
        }
        return String.join(File.pathSeparator, entries);
    }
}
