/* Stand-in for the HSM maker's client library: GetKeyInfo command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_GetKeyInfo {
	public M_KeyID key;
	public M_Cmd_Args_GetKeyInfo() { }
	public M_Cmd_Args_GetKeyInfo(M_KeyID key) {
		this.key = key;
	}
}
