/*
 * Each test runs the jar named by the listenerservice.jar system property, with the current JVM,
 * in an empty temporary directory, and captures the merged output in a file. run records the exit
 * code in a field for the test to check afterwards.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the packaged jar as a user does: java -jar target/listenerservice.jar [option]. */
class ListenerServiceJarIT {
    @TempDir
    File dir;

    /**
     * Set by run and read only after it.
     */
    private int exitCode;

    private String run(String... args) throws Exception {
        // The java binary, -jar and the jar path take the first three slots, and the test's
        // arguments follow.
        String[] command = new String[args.length + 3];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-jar";
        command[2] = System.getProperty("listenerservice.jar");
        System.arraycopy(args, 0, command, 3, args.length);
        File out = new File(dir, "out.txt");
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(out).start();
        // Fails the test if the jar has not exited within 60 seconds; otherwise exitValue would
        // throw.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        exitCode = process.exitValue();
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void helpListsEveryOption() throws Exception {
        String output = run("--help");
        assertEquals(0, exitCode);
        for (String option : new String[] { "--encrypt-password", "--upload-logs", "--setup", "--version", "--help" }) {
            assertTrue(output.contains(option), option + " missing from:\n" + output);
        }
    }

    @Test
    void versionShowsTheBuildsValues() throws Exception {
        String output = run("--version");
        assertEquals(0, exitCode);
        // The version is digits.digits; the revision and build are non-blank, and the date starts
        // as yyyy-mm-ddT, in that order.
        assertTrue(output.matches("(?s).*version: +\\d+\\.\\d+.*"), output);
        assertTrue(output.matches("(?s).*revision: +\\S+.*build: +\\S+.*date: +\\d{4}-\\d\\d-\\d\\dT.*"), output);
        // No value in the version text may print as null.
        assertFalse(output.contains("null"), output);
    }

    @Test
    void unknownOptionIsRefused() throws Exception {
        String output = run("--nope");
        assertEquals(1, exitCode);
        assertTrue(output.contains("Unrecognized option: --nope"), output);
    }

    @Test
    void withoutConfigFileTheSetupHintIsShown() throws Exception {
        String output = run();
        assertEquals(1, exitCode);
        // The empty working directory has no config.properties, and the message names it by its
        // absolute path.
        assertTrue(output.contains("No " + new File(dir, "config.properties").getAbsolutePath() + " file was found."), output);
        assertTrue(output.contains("java -jar listenerservice.jar --setup"), output);
    }
}
