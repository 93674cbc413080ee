/*
 * Lists the possible outcomes of checking a meeting join request: join directly, ask for a
 * passcode, or, for secured meetings, require a login or reject the user or passcode.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.doc.annotations.DocComment;

public enum JoinFlowAction
{
	@DocComment("Joining with the supplied parameters should get you into a meeting.")
	JOIN_NOW,

	/**
	 * The three passcode outcomes differ by what was supplied: no passcode yet, an empty or
	 * invalid one, or a valid non-moderator one when the moderator passcode is needed.
	 */
	@DocComment("A passcode is required to get into this meeting. Joining with the supplied parameters will get the IVR.")
	GET_PASSCODE,

	@DocComment("A passcode is required and the supplied passcode was empty or invalid. Joining with this passcode will get the IVR.")
	GET_GOOD_PASSCODE, 

	@DocComment("A valid passcode was supplied, but it wasn't the moderator passcode, and the moderator passcode is needed to get into the meeting.")
	GET_OTHER_PASSCODE, 

	/**
	 * The secured-meeting outcomes come in invitee-only and enterprise-only pairs for each case:
	 * login required, user not allowed, and bad passcode.
	 */
	@DocComment("Valid user login or one time passcode is required to join this invitee-only secured meeting")
	LOGIN_REQUIRED_FOR_INVITEE_ONLY_SECURE_MEETING,

	@DocComment("Valid user login or one time passcode is required to join this enterprise-members-only secured meeting")
	LOGIN_REQUIRED_FOR_ENTERPRISE_ONLY_SECURE_MEETING,
	
	@DocComment("User is not invited to join this invitee-only secured meeting")
	USER_NOT_IN_LIST_FOR_INVITEE_ONLY_SECURE_MEETING,

	@DocComment("User is not allowed to join this enterprise-members-only secured meeting")
	USER_NOT_IN_LIST_FOR_ENTERPRISE_ONLY_SECURE_MEETING,
	
	@DocComment("Provided passcode is either invalid or expired for this invitee-only secured meeting")
	INVALID_PASSCODE_FOR_INVITEE_ONLY_SECURE_MEETING,

	@DocComment("Provided passcode is either invalid or expired for this enterprise-members-only secured meeting")
	INVALID_PASSCODE_FOR_ENTERPRISE_ONLY_SECURE_MEETING,
}
