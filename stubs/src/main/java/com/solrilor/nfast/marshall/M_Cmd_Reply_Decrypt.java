/* Stand-in for the HSM maker's client library: Decrypt command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_Decrypt {
	public M_PlainText plain;
}
