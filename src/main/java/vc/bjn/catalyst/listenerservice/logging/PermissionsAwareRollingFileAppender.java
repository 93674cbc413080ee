package vc.bjn.catalyst.listenerservice.logging;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;

import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;

/**
 * A log4j {@code RollingFileAppender} that gives its log file a set of POSIX permissions, an owner
 * and a group. They are applied when {@link #applyPermissionsToCurrentLogFile()} is called and to
 * each new file after a roll. Unset settings are left alone.
 */
public class PermissionsAwareRollingFileAppender extends RollingFileAppender {

    /** Permissions in the form {@code rw-rw-r--}. */
    private String filePermissions;

    /**
     * User name looked up on the default file system; null leaves the owner unchanged.
     */
    private String fileOwner;

    private String fileGroup;

    public void setFilePermissions(String filePermissions) {
        this.filePermissions = filePermissions;
    }

    public void setFileOwner(String fileOwner) {
        this.fileOwner = fileOwner;
    }

    public void setFileGroup(String fileGroup) {
        this.fileGroup = fileGroup;
    }

    @Override
    public void rollOver() {
        // super.rollOver() opens the new file first, so the settings land on the new file and not
        // on the one rolled away.
        super.rollOver();
        applyPermissionsToCurrentLogFile();
    }

    /**
     * Applies the permissions, owner and group to the file currently written. Failures are reported
     * through log4j's internal log and do not stop logging.
     */
    public void applyPermissionsToCurrentLogFile() {
        // Null until log4j has set the File option.
        if (fileName == null) {
            return;
        }
        Path path = Paths.get(fileName);
        // The file may not have been created yet.
        if (!Files.exists(path)) {
            return;
        }
        try {
            PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
            if (view == null) {
                // Not a POSIX file system.
                return;
            }
            UserPrincipalLookupService lookupService = FileSystems.getDefault().getUserPrincipalLookupService();
            if (filePermissions != null) {
                // A badly formed string throws IllegalArgumentException. Since one try block
                // covers all three steps, a failure here also skips owner and group.
                view.setPermissions(PosixFilePermissions.fromString(filePermissions));
            }
            if (fileOwner != null) {
                view.setOwner(lookupService.lookupPrincipalByName(fileOwner));
            }
            if (fileGroup != null) {
                GroupPrincipal group = lookupService.lookupPrincipalByGroupName(fileGroup);
                view.setGroup(group);
            }
        } catch (IOException | IllegalArgumentException | UnsupportedOperationException | SecurityException e) {
            // LogLog writes to log4j's internal log and not through appenders, so this appender is
            // not called again from inside itself.
            LogLog.warn("Unable to set permissions " + filePermissions + ", owner " + fileOwner + " and group "
                    + fileGroup + " on log file " + fileName, e);
        }
    }
}
