package vc.bjn.catalyst.data.message.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The system details an endpoint reports: its model, software version and software release date.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallState {
    /**
     * Unknown fields in an endpoint's report are ignored.
     */
    private String systemModelName;
    private String softwareVersion;
    /**
     * Kept as the text the endpoint reports; it is never parsed into a date.
     */
    private String softwareReleaseDate;

    public String getSystemModelName() {
        return systemModelName;
    }

    public void setSystemModelName(String systemModelName) {
        this.systemModelName = systemModelName;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getSoftwareReleaseDate() {
        return softwareReleaseDate;
    }

    public void setSoftwareReleaseDate(String softwareReleaseDate) {
        this.softwareReleaseDate = softwareReleaseDate;
    }
}
