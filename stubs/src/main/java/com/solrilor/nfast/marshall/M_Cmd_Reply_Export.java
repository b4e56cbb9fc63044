/* Stand-in for the HSM maker's client library: Export command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_Export {
	public M_KeyData data;
}
