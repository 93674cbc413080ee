/*
 * Enumerates the analytics event kinds, each carrying a human-readable label for reporting.
 */
package vc.bjn.catalyst.common.enums;

public enum AnalyticsEventName {

	JOIN("Join"), 
	HANGUP("Hang up"),
	SCHEDULE("Schedule"),
	MUTE_MIC("Mute mic"),
	UNMUTE_MIC("Unmute mic"),
	INSERT_ENDPOINT("Insert Endpoint"),
	DELETE_ENDPOINT("Delete Endpoint"),
	PUSH_MEETINGS("Push Meetings"),
	CALL_STATE("Call State"),
	LISTENER_HEALTH("Listener Health")
	;

	private final String eventName;

	private AnalyticsEventName(String eventName) {
		this.eventName = eventName;
	}

	/**
	 * Returns the label passed to the constant, e.g. HANGUP gives "Hang up".
	 */
	public String getEventName() {
		return this.eventName;
	}
	
	
}
