/* Stand-in for the HSM maker's client library: Verify command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_Verify {
	public long flags;
	public M_KeyID key;
	public long mech;
	public M_ByteBlock plain;
	public M_ByteBlock sig;
}
