/* Stand-in for the HSM maker's client library: Export command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_Export {
	public M_KeyID key;
}
