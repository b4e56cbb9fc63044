/* Stand-in for the HSM maker's client library: GetKeyInfo command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_GetKeyInfo {
	public M_KeyHash hash;
}
