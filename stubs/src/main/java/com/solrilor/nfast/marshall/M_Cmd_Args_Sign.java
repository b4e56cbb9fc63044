/* Stand-in for the HSM maker's client library: Sign command arguments (signature or HMAC), written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_Sign {
	public long flags;
	public M_KeyID key;
	public long mech;
	public M_ByteBlock plain;
}
