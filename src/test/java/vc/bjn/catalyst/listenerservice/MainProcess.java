package vc.bjn.catalyst.listenerservice;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs ListenerServiceMain in its own JVM, as `java -jar` does, with the test class path, so that
 * System.exit and the console behave as they do for a user.
 */
public final class MainProcess {
    public final Process process;
    public final File output;

    private MainProcess(Process process, File output) {
        this.process = process;
        this.output = output;
    }

    /** Starts the program in dir; jvmArgs are -D options, args the program's own. */
    public static MainProcess start(File dir, List<String> jvmArgs, String... args) throws IOException {
        List<String> command = new ArrayList<>();
        // The same java as the tests, so the child runs the same Java version.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // JVM options must come before the main class. After it they would become program
        // arguments.
        command.addAll(jvmArgs);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(ListenerServiceMain.class.getName());
        command.addAll(Arrays.asList(args));
        // A file can be read at any moment while the child runs, and it cannot block the child the
        // way an unread pipe could.
        File output = File.createTempFile("main", ".out");
        output.deleteOnExit();
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(output).start();
        return new MainProcess(process, output);
    }

    /** Runs the program to its end, feeding it stdin, and returns its exit code. */
    public static MainProcess run(File dir, String stdin, List<String> jvmArgs, String... args)
            throws IOException, InterruptedException {
        MainProcess main = start(dir, jvmArgs, args);
        // stdin is always closed, even with nothing written, so a program reading it sees end of
        // input instead of waiting.
        try (OutputStream in = main.process.getOutputStream()) {
            if (stdin != null) {
                in.write(stdin.getBytes(StandardCharsets.UTF_8));
            }
        }
        main.waitFor(120);
        return main;
    }

    public int waitFor(int seconds) throws InterruptedException {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            // The child is killed and reaped before throwing, so no timed-out child outlives the
            // test.
            process.destroyForcibly().waitFor();
            throw new IllegalStateException("timed out; output:\n" + output());
        }
        return process.exitValue();
    }

    public int exitCode() {
        return process.exitValue();
    }

    public String output() {
        try {
            return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the output holds text, or fails after the given seconds. */
    public void awaitOutput(String text, int seconds) throws InterruptedException {
        // 1000L keeps the product in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!output().contains(text)) {
            // The output is read again after the process dies. Text written just before exit,
            // after the loop condition was read, would otherwise be missed.
            if (System.currentTimeMillis() > end || !process.isAlive() && !output().contains(text)) {
                throw new IllegalStateException("no \"" + text + "\" in output:\n" + output());
            }
            Thread.sleep(200);
        }
    }

    public void stop() throws InterruptedException {
        // Plain termination comes first, so the program can shut down in order. It is killed only
        // after 20 s.
        process.destroy();
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
