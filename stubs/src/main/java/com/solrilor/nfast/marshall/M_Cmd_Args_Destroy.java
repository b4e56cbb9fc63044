/* Stand-in for the HSM maker's client library: Destroy command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_Destroy {
	public M_KeyID key;
}
