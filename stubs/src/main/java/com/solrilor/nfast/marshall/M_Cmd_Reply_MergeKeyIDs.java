/* Stand-in for the HSM maker's client library: MergeKeyIDs command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_MergeKeyIDs {
	public M_KeyID newkey;
}
