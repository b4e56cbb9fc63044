/* Stand-in for the HSM maker's client library: Decrypt command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_Decrypt {
	public long flags;
	public M_KeyID key;
	public long mech;
	public long reply_type;
	public M_CipherText cipher;
}
