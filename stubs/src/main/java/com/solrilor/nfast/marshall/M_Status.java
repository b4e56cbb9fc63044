/* Stand-in for the HSM maker's client library: status names, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Status {
	// Indexed by status number; new statuses go at the end.
	private static final String[] NAMES = { "OK", "UnknownCommand", "InvalidParameter",
		"NotAvailable", "InvalidHandle", "AccessDenied", "TokenAuthFailed", "OperationFailed",
		"VerifyFailed" };
	/** Unknown numbers give the number itself. */
	public static String toString(long status) {
		return status >= 0 && status < NAMES.length ? NAMES[(int) status] : Long.toString(status);
	}
}
