/* Stand-in for the HSM maker's client library: Import command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_Import {
	public M_KeyID key;
}
