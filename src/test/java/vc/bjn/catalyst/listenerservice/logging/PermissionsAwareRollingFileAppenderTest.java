/*
 * Tests that the permissions-aware rolling appender gives its configured POSIX permissions to a
 * log file it reopens after a roll. The test attaches the appender to a logger and writes enough
 * lines to force rolling. It then checks that a backup exists and reads the permissions of the
 * live log file.
 */
package vc.bjn.catalyst.listenerservice.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PermissionsAwareRollingFileAppenderTest {

    @TempDir
    Path dir;

    @Test
    void fileStartedByARollGetsThePermissionsToo() throws Exception {
        Path log = dir.resolve("test.log");
        PermissionsAwareRollingFileAppender appender = new PermissionsAwareRollingFileAppender();
        appender.setFile(log.toString());
        // About 40 bytes per line against a 100-byte limit means the ten lines below roll the file
        // at least once, which is what creates test.log.1.
        appender.setMaximumFileSize(100);
        appender.setLayout(new PatternLayout("%m%n"));
        appender.activateOptions();
        // The permissions are set after activateOptions, so the assertion covers the file opened
        // by a roll, not only the file opened at activation.
        appender.setFilePermissions("rw-rw----");
        Logger logger = Logger.getLogger(PermissionsAwareRollingFileAppenderTest.class);
        // Turning additivity off keeps these lines out of any appenders on parent loggers.
        logger.setAdditivity(false);
        logger.addAppender(appender);
        try {
            for (int i = 0; i < 10; i++) {
                logger.error("a line of about forty characters, no. " + i);
            }
        } finally {
            // The logger is static and shared, so the appender is detached before closing;
            // otherwise later logging would reach a closed appender.
            logger.removeAppender(appender);
            appender.close();
        }
        assertTrue(Files.exists(dir.resolve("test.log.1")));
        assertEquals("rw-rw----", PosixFilePermissions.toString(Files.getPosixFilePermissions(log)));
    }
}
