package vc.bjn.catalyst.listenerservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the tests share to run outside processes: free ports, commands, the python3 stand-ins of stubs/,
 * and the commander stand-in against the broker of stubs/rabbitmq.sh (user acme, password secret).
 */
public final class Stubs {
    private Stubs() {
    }

    /** A stand-in of stubs/ run by python3: its process, the port it listens on and its output file. */
    public static final class StandIn {
        public final Process process;
        public final int port;
        /** Its stdout and stderr. */
        public final File output;

        private StandIn(Process process, int port, File output) {
            this.process = process;
            this.port = port;
            this.output = output;
        }
    }

    /** A port nothing listens on at the moment. */
    public static int freePort() throws IOException {
        // Port 0 lets the system pick an unused port. The socket closes before this returns, so
        // the caller can bind the port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs a command to its end (180 s at most), asserts that it exits 0 and returns its output. */
    public static String sh(String... command) throws IOException, InterruptedException {
        File out = File.createTempFile("cmd", ".out");
        try {
            // Output goes to a file, not a pipe, so a chatty command cannot stall on a full pipe
            // buffer. Merging stderr keeps both streams in one file, in order, for the failure
            // message.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
            // waitFor returns false after 180 s, which fails the test with the command line as the
            // message.
            assertTrue(process.waitFor(180, TimeUnit.SECONDS), String.join(" ", command));
            assertEquals(0, process.exitValue(), String.join(" ", command) + ":\n" + read(out));
            return read(out);
        } finally {
            // Runs even when an assertion fails; the output has already been read by then.
            out.delete();
        }
    }

    /**
     * Starts python3 stubs/SCRIPT with args (and --port 0, a free port, unless they give --port) and waits
     * up to 20 s for its first line, "listening on PORT". A stand-in that does not start is stopped.
     */
    public static StandIn startStandIn(String script, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("python3", new File("stubs", script).getAbsolutePath()));
        command.addAll(Arrays.asList(args));
        // Only a separate "--port" element counts, so "--port 0" is never added twice.
        if (!Arrays.asList(args).contains("--port")) {
            command.addAll(List.of("--port", "0"));
        }
        File output = File.createTempFile(script, ".out");
        // The file outlives this method, because tests read StandIn.output, so it is removed at
        // JVM exit.
        output.deleteOnExit();
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        try {
            // \A matches only the file's first line. The trailing \n waits for the whole line, so
            // a port caught mid-write is never parsed.
            MatchResult listening = awaitFile(output, "\\Alistening on (\\d+)\n", 20);
            return new StandIn(process, Integer.parseInt(listening.group(1)), output);
        } catch (Throwable e) {
            process.destroy();
            throw e;
        }
    }

    /**
     * Sends body to topic through the commander stand-in (stubs/commander.py) on the broker at amqpPort,
     * and returns the JSON reply.
     */
    public static Map<?, ?> command(int amqpPort, String topic, String body) throws Exception {
        String reply = sh("python3", "stubs/commander.py", "--port", "" + amqpPort, "--user", "acme",
                "--password", "secret", "--topic", topic, "--body", body);
        // A raw Map takes any JSON reply. Jackson reads small numbers as Integer, which is why
        // tests compare get("timestamp") with 42.
        return new ObjectMapper().readValue(reply, Map.class);
    }

    /** The reply of listener service id to a HelloRequest with timestamp 42. */
    public static Map<?, ?> hello(int amqpPort, String id) throws Exception {
        return command(amqpPort, id + ".HelloRequest", "{\"timestamp\":42}");
    }

    /**
     * Makes the directory dir/ID holding the config.properties of listener service ID: the settings given
     * (transport and broker), the broker user acme, free ports for the API server and the HTTPS listener,
     * and its credentials file in the same directory.
     */
    public static File serviceDir(File dir, String id, String settings) throws IOException {
        File serviceDir = new File(dir, id);
        serviceDir.mkdirs();
        String config = settings + "\namqp.username=acme\namqp.password=secret\nlistenerServiceId=" + id
                + "\napi.uri=http://127.0.0.1:" + freePort() + "/api/\nhttp.server.ports=" + freePort()
                + "\nfilename.credentials=" + new File(serviceDir, "daemoncore.json") + "\n";
        Files.write(new File(serviceDir, "config.properties").toPath(), config.getBytes(StandardCharsets.UTF_8));
        return serviceDir;
    }

    /** The text of file, empty while it does not exist. */
    public static String read(File file) throws IOException {
        // Returning empty lets awaitFile poll before the process has created the file.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Waits until regex (. matching newlines too) is found in file, or fails after the given seconds. */
    public static MatchResult awaitFile(File file, String regex, int seconds) throws IOException, InterruptedException {
        // 1000L keeps the product a long; an int could overflow for large seconds.
        long end = System.currentTimeMillis() + seconds * 1000L;
        Matcher matcher;
        // The whole file is reread on each pass because it keeps growing. DOTALL lets patterns
        // such as "a.*b" span lines.
        while (!(matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(read(file))).find()) {
            // At least one read happens even with 0 seconds. The failure message shows what the
            // file held at the end.
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no \"" + regex + "\" in " + file + ":\n" + read(file));
            }
            Thread.sleep(200);
        }
        // toMatchResult gives a snapshot whose groups stay readable after the matcher is gone.
        return matcher.toMatchResult();
    }
}
