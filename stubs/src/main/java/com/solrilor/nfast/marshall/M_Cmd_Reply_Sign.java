/* Stand-in for the HSM maker's client library: Sign command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_Sign {
	public M_ByteBlock sig;
}
