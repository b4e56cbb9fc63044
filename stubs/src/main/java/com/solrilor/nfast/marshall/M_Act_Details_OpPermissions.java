/* Stand-in for the HSM maker's client library: OpPermissions action details, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Act_Details_OpPermissions {
	public long perms;
}
