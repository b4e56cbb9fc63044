/* Stand-in for the HSM maker's client library: MergeKeyIDs command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_MergeKeyIDs {
	public M_KeyID[] keys;
}
