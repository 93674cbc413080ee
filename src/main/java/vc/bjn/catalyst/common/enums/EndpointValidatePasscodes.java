/*
 * Holds a single option value, ENABLED, with no other constants.
 */
package vc.bjn.catalyst.common.enums;

import vc.bjn.doc.annotations.DocComment;

public enum EndpointValidatePasscodes {
	@DocComment("Install macro upon Endpoint")
	ENABLED
}
