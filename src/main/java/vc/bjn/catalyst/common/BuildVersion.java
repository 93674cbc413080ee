package vc.bjn.catalyst.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.joda.time.DateTime;

/**
 * Version, revision, build number and date of this build, read from build-version.properties,
 * which Maven fills in when it builds the jar.
 */
public class BuildVersion {
    private static final String RESOURCE = "build-version.properties";
    private static BuildVersion instance;

    private String version;
    private String revision;
    private String build;
    private DateTime date;

    /**
     * Built once, on the first call, and then kept for the life of the class. Synchronized so that
     * concurrent first calls do not each build one. A missing resource or a read failure is cached
     * as an instance whose values are all null, and it is never retried.
     */
    public static synchronized BuildVersion get() {
        if (instance == null) {
            Properties properties = new Properties();
            try (InputStream is = BuildVersion.class.getClassLoader().getResourceAsStream(RESOURCE)) {
                if (is != null) {
                    properties.load(is);
                }
            } catch (IOException e) {
                // Left empty: every value stays null.
            }
            instance = new BuildVersion();
            instance.version = filtered(properties.getProperty("version"));
            instance.revision = filtered(properties.getProperty("revision"));
            instance.build = filtered(properties.getProperty("build"));
            String date = filtered(properties.getProperty("date"));
            // The date must be in a form DateTime.parse accepts. A date that is missing or
            // unreplaced stays null.
            instance.date = date == null ? null : DateTime.parse(date);
        }
        return instance;
    }

    // A placeholder that the build did not replace counts as missing.
    private static String filtered(String value) {
        // An empty value counts as missing too. For example, "${version}" and "" both give null.
        return value == null || value.isEmpty() || value.startsWith("${") ? null : value;
    }

    public String getVersion() {
        return version;
    }

    public String getRevision() {
        return revision;
    }

    public String getBuild() {
        return build;
    }

    public DateTime getDate() {
        return date;
    }

    @Override
    public String toString() {
        // For example "1.2.3 (45)". When the values are missing it gives "null (null)".
        return version + " (" + build + ")";
    }
}
