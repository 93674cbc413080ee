/*
 * Runs the service end to end over STOMP on WebSocket. One broker with an AMQP port, used by the
 * commander and a direct publisher, and a web-STOMP port, used by the service, serves the whole
 * class. One test routes the service through tinyproxy with basic auth and checks replies, acks,
 * the proxy's CONNECT log and a new session after a broker restart. The other uses a python
 * WebSocket server from stubs/ and writes close texts to its stdin: text without an action must
 * lead to a new session with the subscriptions remade, and RESTART to exit code 2.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vc.bjn.catalyst.listenerservice.Stubs.awaitFile;
import static vc.bjn.catalyst.listenerservice.Stubs.command;
import static vc.bjn.catalyst.listenerservice.Stubs.freePort;
import static vc.bjn.catalyst.listenerservice.Stubs.hello;
import static vc.bjn.catalyst.listenerservice.Stubs.sh;
import static vc.bjn.catalyst.listenerservice.Stubs.startStandIn;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.MainProcess;
import vc.bjn.catalyst.listenerservice.Stubs;
import vc.bjn.catalyst.listenerservice.Stubs.StandIn;

/**
 * The service over STOMP on WebSocket: the real broker (stubs/rabbitmq.sh, rabbitmq_web_stomp) with
 * the commander stand-in, Debian's tinyproxy as the proxy, and stubs/stomp_ws_server.py for the
 * ERROR frames the server side sends.
 */
class WebStompServiceTest {
    @TempDir
    static File dir;
    static File broker;
    static int amqpPort;
    static int webStompPort;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = new File(dir, "broker");
        amqpPort = freePort();
        webStompPort = freePort();
        // Arguments: data directory, AMQP port, web-STOMP port, then user and password.
        sh("stubs/rabbitmq.sh", "start", broker.getPath(), "" + amqpPort, "" + webStompPort, "acme", "secret");
    }

    @AfterAll
    static void stopBroker() throws Exception {
        sh("stubs/rabbitmq.sh", "stop", broker.getPath());
    }

    @Test
    void answersThroughProxyAndAgainAfterBrokerRestart() throws Exception {
        int proxyPort = freePort();
        File proxyLog = new File(dir, "tinyproxy.log");
        File proxyConfig = write(new File(dir, "tinyproxy.conf"), "Port " + proxyPort
                + "\nListen 127.0.0.1\nLogFile \"" + proxyLog + "\"\nLogLevel Connect\nAllow 127.0.0.1"
                + "\nBasicAuth proxyuser proxypass\n");
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", proxyConfig.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "tinyproxy.out")).start();
        // The proxy password is kept as --encrypt-password gives it.
        String proxyPassword = new AesSecretKeyPasswordEncrypter().encrypt("proxypass",
                "proxyuser".getBytes(StandardCharsets.UTF_8));
        // Service settings: the broker's /ws endpoint, relaying through the proxy, and the proxy
        // password in its encrypted form.
        MainProcess main = MainProcess.start(serviceDir("ls1", "ws://127.0.0.1:" + webStompPort + "/ws",
                "proxy.relay=true\nproxy.uri=http://127.0.0.1:" + proxyPort
                        + "\nproxy.username=proxyuser\nproxy.password=" + proxyPassword),
                Collections.emptyList());
        try {
            main.awaitOutput("Listening on 1 topics", 90);
            assertEquals(42, hello(amqpPort, "ls1").get("timestamp"));
            assertTrue(command(amqpPort, "ls1.HelloRequest", "not json").containsKey("error"));
            // A command without reply-to gets no reply and is acked all the same.
            ConnectionFactory factory = new ConnectionFactory();
            // A direct publisher on the broker's AMQP port, used to publish a command that has no
            // properties and so no reply-to.
            factory.setHost("127.0.0.1");
            factory.setPort(amqpPort);
            factory.setUsername("acme");
            factory.setPassword("secret");
            try (Connection connection = factory.newConnection()) {
                connection.createChannel().basicPublish("acme$catalyst.listener", "ls1.HelloRequest", null,
                        "{\"timestamp\":1}".getBytes(StandardCharsets.UTF_8));
            }
            // The service logs that the command had no reply-to instead of answering it.
            main.awaitOutput("has no reply-to", 10);
            // Passes once the output holds no digit but zeros, for example a header line followed
            // by 0 and 0 on their own lines; polls up to 50 times, 200 ms apart (about 10 s).
            for (int i = 0; !sh("stubs/rabbitmq.sh", "ctl", broker.getPath(), "list_queues", "messages_unacknowledged")
                    .matches("(?s)\\D*(0\\s+)*"); i++) {
                assertTrue(i < 50, "a command is left unacked");
                Thread.sleep(200);
            }
            // A CONNECT to the web-STOMP host and port shows the WebSocket went through the proxy;
            // the trailing space stops a longer port number from matching.
            awaitFile(proxyLog, "CONNECT 127\\.0\\.0\\.1:" + webStompPort + " ", 10);

            // Stopping the broker drops the service's session; it is started again on the same
            // data directory and ports, so the same URI and commander port work afterwards.
            sh("stubs/rabbitmq.sh", "stop", broker.getPath());
            sh("stubs/rabbitmq.sh", "start", broker.getPath(), "" + amqpPort, "" + webStompPort);
            // The session holder reconnects at once or at the next check (once a minute).
            main.awaitOutput("Connection has been replaced", 150);
            // The subscription is made again on the new session before the hello is sent.
            main.awaitOutput("Subscription to ls1.HelloRequest complete", 10);
            assertEquals(42, hello(amqpPort, "ls1").get("timestamp"));
        } finally {
            // Cleanup order: the service, then the proxy, waiting up to 10 s for the proxy to
            // exit.
            main.stop();
            proxy.destroy();
            proxy.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void errorFrameReconnectsUnlessItNamesAnAction() throws Exception {
        // A python STOMP server from stubs/ on a free port; its output file logs lines such as
        // "subscribed ..." and "connected login=...", which the test waits for.
        StandIn stomp = startStandIn("stomp_ws_server.py");
        File stompOut = stomp.output;
        MainProcess main = null;
        // The server's stdin, where each written line is sent as an ERROR frame;
        // try-with-resources closes it at the end.
        try (OutputStream toStomp = stomp.process.getOutputStream()) {
            main = MainProcess.start(serviceDir("ls2", "ws://127.0.0.1:" + stomp.port + "/ws", ""),
                    Collections.emptyList());
            // Quoted because the destination holds $ and dots.
            String subscribed = Pattern.quote("subscribed /exchange/acme$catalyst.listener/ls2.HelloRequest");
            awaitFile(stompOut, subscribed, 90);

            // A close text without an action (as the broker's own close gives) leads to a new session.
            send(toStomp, "CONNECTION_FORCED - Closed via management plugin");
            // The wait that follows matches across lines (awaitFile uses DOTALL): the first
            // subscription, then a new login, then the same subscription again, in that order.
            main.awaitOutput("Connection has been replaced", 30);
            // The subscriptions are made again on the new session.
            awaitFile(stompOut, subscribed + ".*connected login=acme.*" + subscribed, 10);

            // RESTART in the close text ends the service with code 2, logged as Action=RESTART.
            send(toStomp, "CONNECTION_FORCED - RESTART: moved to another host");
            assertEquals(2, main.waitFor(60));
            assertTrue(main.output().contains("Action=RESTART"));
        } finally {
            // Null when MainProcess.start failed, leaving nothing to stop.
            if (main != null) {
                main.stop();
            }
            stomp.process.destroy();
            stomp.process.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * One line per frame text, flushed so the server sees it at once.
     */
    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static File serviceDir(String id, String webStompUri, String extra) throws IOException {
        // Adds transport webstomp and the given URI; extra holds any further settings, empty for
        // the error-frame test.
        return Stubs.serviceDir(dir, id, "transport=webstomp\nwebstomp.uri=" + webStompUri + "\n" + extra);
    }

    private static File write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
