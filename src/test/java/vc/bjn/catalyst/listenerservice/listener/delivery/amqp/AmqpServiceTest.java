/*
 * Runs the service end to end over AMQP against one broker that stubs/rabbitmq.sh starts on a free
 * port before all tests and stops after them. Each test writes a service directory through
 * Stubs.serviceDir, then runs the service as a process through MainProcess or as a Spring context
 * in this JVM. It sends commands with the python commander and breaks the service's connection
 * with the broker's close_connection command. The close text decides the outcome: text without an
 * action leads to recovery, SHUTDOWN to exit code 0, RESTART to exit code 2.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.amqp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vc.bjn.catalyst.listenerservice.Stubs.command;
import static vc.bjn.catalyst.listenerservice.Stubs.freePort;
import static vc.bjn.catalyst.listenerservice.Stubs.hello;
import static vc.bjn.catalyst.listenerservice.Stubs.sh;

import com.google.common.io.BaseEncoding;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.listenerservice.MainProcess;
import vc.bjn.catalyst.listenerservice.Stubs;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.listener.AbstractListener;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionHolder;

/** The service over AMQP with a real broker from stubs/rabbitmq.sh and the commander stand-in. */
class AmqpServiceTest {
    /**
     * Static, so the BeforeAll broker and every test share one directory; the broker's data lives
     * under dir/broker.
     */
    @TempDir
    static File dir;
    static int amqpPort;

    @BeforeAll
    static void startBroker() throws Exception {
        amqpPort = freePort();
        sh("sh", "stubs/rabbitmq.sh", "start", new File(dir, "broker").getPath(), "" + amqpPort, "acme", "secret");
    }

    @AfterAll
    static void stopBroker() throws Exception {
        sh("sh", "stubs/rabbitmq.sh", "stop", new File(dir, "broker").getPath());
    }

    @Test
    void answersHelloAndErrorsAndRecoversUntilForcedShutdown() throws Exception {
        MainProcess main = MainProcess.start(serviceDir("amqp", "ls1"), Collections.emptyList());
        try {
            // Commands are sent only after the service logs that it listens on its one topic,
            // waiting up to 90 s.
            main.awaitOutput("Listening on 1 topics", 90);
            Map<?, ?> hello = hello(amqpPort, "ls1");
            InetAddress localHost = InetAddress.getLocalHost();
            // Null when the interface reports no hardware address, and the service is then
            // expected to report null; otherwise base16 with a dash every two characters, for
            // example bytes 0A 1B give 0A-1B.
            byte[] mac = NetworkInterface.getByInetAddress(localHost).getHardwareAddress();
            assertEquals(42, hello.get("timestamp"));
            assertEquals(BuildVersion.get().toString(), hello.get("version"));
            assertEquals(mac == null ? null : BaseEncoding.base16().withSeparator("-", 2).encode(mac),
                    hello.get("macAddress"));
            assertEquals(localHost.getHostAddress(), hello.get("hostAddress"));
            assertEquals(localHost.getHostName(), hello.get("hostName"));
            // Only the end must match, so the service may put text before the runtime's
            // java.version.
            assertTrue(((String) hello.get("javaVersion")).endsWith(System.getProperty("java.version")));
            assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.version"), hello.get("osVersion"));

            // Input that is not JSON gets an error reply, and the next hello is still answered, so
            // one bad command leaves the consumer running.
            assertTrue(command(amqpPort, "ls1.HelloRequest", "not json").containsKey("error"));
            assertEquals(42, hello(amqpPort, "ls1").get("timestamp"));

            // Close text without an action: the service recovers and answers again.
            closeServiceConnection("going away for a moment");
            main.awaitOutput("A recovery has recently taken place", 60);
            assertEquals(42, hello(amqpPort, "ls1").get("timestamp"));

            closeServiceConnection("SHUTDOWN: decommissioned");
            // SHUTDOWN ends the process with code 0, logged as Action=SHUTDOWN.
            assertEquals(0, main.waitFor(60));
            assertTrue(main.output().contains("Action=SHUTDOWN"));
        } finally {
            // In finally, so a failed assertion does not leave the service process running.
            main.stop();
        }
    }

    @Test
    void autoPicksAmqpAndRestartExitsTwo() throws Exception {
        // transport=auto: the service logs its choice of amqp, then a RESTART close text ends it
        // with code 2.
        MainProcess main = MainProcess.start(serviceDir("auto", "ls2"), Collections.emptyList());
        try {
            main.awaitOutput("using: amqp", 60);
            main.awaitOutput("Listening on 1 topics", 90);
            closeServiceConnection("RESTART: new version");
            assertEquals(2, main.waitFor(60));
        } finally {
            main.stop();
        }
    }

    @Test
    void checkRestartsClosedConsumerAndResetMovesAllToNewConnection() throws Exception {
        // The in-JVM context reads the service's config file from the config.file system property,
        // which is cleared in finally so it does not reach later tests in this JVM.
        System.setProperty("config.file", new File(serviceDir("amqp", "ls3"), "config.properties").getPath());
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        try {
            context.getEnvironment().setActiveProfiles("default", "amqp");
            context.register(ApplicationConfig.class);
            context.refresh();
            // listen starts the consumers; the channel of the first consumer in cTagToConsumerMap
            // is then closed under it.
            context.getBean(AbstractListener.class).listen();
            TenaciousConsumerManager manager = context.getBean(TenaciousConsumerManager.class);
            manager.cTagToConsumerMap.values().iterator().next().getChannel().close();

            // The first check finds the closed consumer and returns false; the hello shows it was
            // restarted, and the next check finds all consumers open.
            assertFalse(manager.checkConsumers());
            assertEquals(42, hello(amqpPort, "ls3").get("timestamp"));
            assertTrue(manager.checkConsumers());

            // What a failed check or long silence does: a new connection, all consumers restarted on it.
            context.getBean(AmqpConnectionHolder.class).resetConnection();
            // After the reset the hello is answered on the new connection.
            assertEquals(42, hello(amqpPort, "ls3").get("timestamp"));
        } finally {
            context.close();
            System.clearProperty("config.file");
        }
    }

    private static File serviceDir(String transport, String id) throws IOException {
        // Settings for the chosen transport with the broker on loopback at the class's AMQP port.
        return Stubs.serviceDir(dir, id, "transport=" + transport + "\namqp.host=127.0.0.1\namqp.port=" + amqpPort);
    }

    /** Closes the service's connection (the one the Java client opened) as the server side would. */
    private static void closeServiceConnection(String text) throws Exception {
        String broker = new File(dir, "broker").getPath();
        // Lists each connection's pid and client properties, separated by a tab; the lines that
        // name Java are the service's, as the commander is a python client. The first field is the
        // pid handed to close_connection, with the text as the close reason.
        for (String line : sh("sh", "stubs/rabbitmq.sh", "ctl", broker, "list_connections", "pid", "client_properties")
                .split("\n")) {
            if (line.contains("Java")) {
                sh("sh", "stubs/rabbitmq.sh", "ctl", broker, "close_connection", line.split("\t")[0], text);
            }
        }
    }
}
