/* Stand-in for the HSM maker's client library: status text, written from its callers. */
package com.solrilor.nfast;

import com.solrilor.nfast.marshall.M_Status;

public class NFUtils {
	/** The status name (callers match on it at the start), then the error info if any. */
	public static String errorString(long status, Object errorinfo) {
		String s = M_Status.toString(status);
		return errorinfo == null ? s : s + ": " + errorinfo;
	}
}
