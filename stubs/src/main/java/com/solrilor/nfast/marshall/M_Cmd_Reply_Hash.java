/* Stand-in for the HSM maker's client library: Hash command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_Hash {
	public M_Hash sig;
}
