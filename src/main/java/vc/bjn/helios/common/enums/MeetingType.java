/*
 * Each meeting kind pairs a regular expression for its meeting identifier with an optional role
 * string, which is null for the non-Primetime kinds. forPrimetimeRoleName maps a role name back to
 * one of the three Primetime constants.
 */
package vc.bjn.helios.common.enums;

import vc.bjn.doc.annotations.DocComment;

public enum MeetingType {
    /**
     * The pattern "\\d{5,}" accepts five or more digits; the Primetime patterns need two letters,
     * in either case, before the digits, so "ab12345" matches them.
     */
    @DocComment("a normal Blue Jeans meeting") MEETME("\\d{5,}", null),
    @DocComment("a Presenter in a Blue Jeans Primetime event") PRIMETIME_ATTENDEE("(?i)[a-z]{2}\\d{5,}", "attendee"),
    @DocComment("an Attendee in a Blue Jeans Primetime event") PRIMETIME_PANELIST("(?i)[a-z]{2}\\d{5,}", "panelist"),
    @DocComment("a Moderator in a Blue Jeans Primetime event") PRIMETIME_MODERATOR("(?i)[a-z]{2}\\d{5,}", "moderator"),
    @DocComment("a Blue Jeans for Teams meeting") TEAMS("\\d{5,}", null),
    @DocComment("a Zoom meeting") ZOOM("\\d{5,}", null),
    @DocComment("a Webex meeting") WEBEX("\\d{5,}", null),
    @DocComment("a Skype for Business meeting") SKYPE_FOR_BUSINESS("\\d{5,}", null);


    private final String pattern;
    private final String oauthRole;
    
    MeetingType(String pattern, String oauthRole) {
        this.pattern = pattern;
        this.oauthRole = oauthRole;
    }

    public String getPattern() {
        return pattern;
    }

    public String getOauthRole() {
        return oauthRole;
    }

    /**
     * Matching ignores case, so "Moderator" gives PRIMETIME_MODERATOR; null, empty or unknown
     * names return null.
     */
    public static MeetingType forPrimetimeRoleName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        name = name.toLowerCase();
        if ("panelist".equals(name)) {
            return PRIMETIME_PANELIST;
        }
        if ("moderator".equals(name)) {
            return PRIMETIME_MODERATOR;
        }
        if ("attendee".equals(name)) {
            return PRIMETIME_ATTENDEE;
        }
        return null;
    }

    /**
     * True for exactly three constants: ZOOM, WEBEX and SKYPE_FOR_BUSINESS.
     */
    public boolean isMultiVendor() {
        return this == ZOOM || this == WEBEX || this == SKYPE_FOR_BUSINESS;
    }
}
