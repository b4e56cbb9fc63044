/* Stand-in for the HSM maker's client library: GetKeyInfoEx command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_GetKeyInfoEx {
	public long type;
	public M_Word length;
}
