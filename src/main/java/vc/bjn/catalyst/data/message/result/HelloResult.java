package vc.bjn.catalyst.data.message.result;

/**
 * The answer to a hello: the request's timestamp and what this listener service runs on.
 */
public class HelloResult {
    /**
     * There are no setters; all values are fixed when the answer is built.
     */
    private Long timestamp;
    private String version;
    /**
     * Text, not the raw bytes LocalHostResolver gives, so the caller formats it. It may be null
     * when the MAC is unknown.
     */
    private String macAddress;
    private String hostAddress;
    private String hostName;
    private String javaVersion;
    private String osVersion;

    public HelloResult(Long timestamp, String version, String macAddress, String hostAddress, String hostName,
            String javaVersion, String osVersion) {
        this.timestamp = timestamp;
        this.version = version;
        this.macAddress = macAddress;
        this.hostAddress = hostAddress;
        this.hostName = hostName;
        this.javaVersion = javaVersion;
        this.osVersion = osVersion;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getVersion() {
        return version;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }
}
