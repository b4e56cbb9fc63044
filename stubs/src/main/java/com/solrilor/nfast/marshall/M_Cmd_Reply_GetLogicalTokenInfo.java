/* Stand-in for the HSM maker's client library: GetLogicalTokenInfo command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_GetLogicalTokenInfo {
	public long state;
}
