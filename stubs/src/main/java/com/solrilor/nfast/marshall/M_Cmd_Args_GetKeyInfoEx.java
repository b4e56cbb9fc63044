/* Stand-in for the HSM maker's client library: GetKeyInfoEx command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_GetKeyInfoEx {
	public long flags;
	public M_KeyID key;
	public M_Cmd_Args_GetKeyInfoEx() { }
	public M_Cmd_Args_GetKeyInfoEx(long flags, M_KeyID key) {
		this.flags = flags;
		this.key = key;
	}
}
