/* Stand-in for the HSM maker's client library: GetLogicalTokenInfo command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_GetLogicalTokenInfo {
	public M_KeyID idkt;
}
