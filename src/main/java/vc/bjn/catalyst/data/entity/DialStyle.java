package vc.bjn.catalyst.data.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * How dial strings are written for an enterprise: a pattern with {meetingid}, {passcode} and
 * {host} for meetings with and without a passcode, with optional hosts and format for the meeting
 * types that need their own.
 * <p>
 * Equality is by value, so a style equal to a built-in one counts as that built-in style.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DialStyle {
    private String id;
    private String name;
    private String formatWithPasscode;
    private String formatWithoutPasscode;
    /**
     * The Skype for Business and meet-me fields stay null unless set. The built-in styles never
     * set them.
     */
    private String skypeForBusinessFormat;
    private String skypeForBusinessHost;
    private String meetMeHost;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormatWithPasscode() {
        return formatWithPasscode;
    }

    public void setFormatWithPasscode(String formatWithPasscode) {
        this.formatWithPasscode = formatWithPasscode;
    }

    public String getFormatWithoutPasscode() {
        return formatWithoutPasscode;
    }

    public void setFormatWithoutPasscode(String formatWithoutPasscode) {
        this.formatWithoutPasscode = formatWithoutPasscode;
    }

    public String getSkypeForBusinessFormat() {
        return skypeForBusinessFormat;
    }

    public void setSkypeForBusinessFormat(String skypeForBusinessFormat) {
        this.skypeForBusinessFormat = skypeForBusinessFormat;
    }

    public String getSkypeForBusinessHost() {
        return skypeForBusinessHost;
    }

    public void setSkypeForBusinessHost(String skypeForBusinessHost) {
        this.skypeForBusinessHost = skypeForBusinessHost;
    }

    public String getMeetMeHost() {
        return meetMeHost;
    }

    public void setMeetMeHost(String meetMeHost) {
        this.meetMeHost = meetMeHost;
    }

    /**
     * Every field counts, id included, so a copy with a changed name or host is no longer equal to
     * the built-in style. getClass keeps subclasses unequal to a plain DialStyle.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DialStyle other = (DialStyle) o;
        return Objects.equals(id, other.id)
                && Objects.equals(name, other.name)
                && Objects.equals(formatWithPasscode, other.formatWithPasscode)
                && Objects.equals(formatWithoutPasscode, other.formatWithoutPasscode)
                && Objects.equals(skypeForBusinessFormat, other.skypeForBusinessFormat)
                && Objects.equals(skypeForBusinessHost, other.skypeForBusinessHost)
                && Objects.equals(meetMeHost, other.meetMeHost);
    }

    /**
     * Uses the same fields as equals. They are mutable, so changing one while the style is in a
     * HashSet or is a map key makes it unfindable there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, formatWithPasscode, formatWithoutPasscode, skypeForBusinessFormat,
                skypeForBusinessHost, meetMeHost);
    }
}
