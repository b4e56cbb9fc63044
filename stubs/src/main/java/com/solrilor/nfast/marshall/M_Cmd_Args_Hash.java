/* Stand-in for the HSM maker's client library: Hash command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_Hash {
	public long flags;
	public long mech;
	public M_ByteBlock plain;
}
