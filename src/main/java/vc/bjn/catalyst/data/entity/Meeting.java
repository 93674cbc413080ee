package vc.bjn.catalyst.data.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.joda.time.DateTime;

import vc.bjn.helios.common.enums.MeetingType;

/**
 * A scheduled meeting as it is pushed to an endpoint's calendar.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Meeting {
    private String id;
    private String title;
    /**
     * Nothing here checks that end is after start, or that either is set.
     */
    private DateTime start;
    private DateTime end;
    private String meetingId;
    private String passcode;
    /**
     * A null type is not Teams, so the bridge then follows the endpoint's protocol.
     */
    private MeetingType meetingType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public DateTime getStart() {
        return start;
    }

    public void setStart(DateTime start) {
        this.start = start;
    }

    public DateTime getEnd() {
        return end;
    }

    public void setEnd(DateTime end) {
        this.end = end;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public MeetingType getMeetingType() {
        return meetingType;
    }

    public void setMeetingType(MeetingType meetingType) {
        this.meetingType = meetingType;
    }
}
