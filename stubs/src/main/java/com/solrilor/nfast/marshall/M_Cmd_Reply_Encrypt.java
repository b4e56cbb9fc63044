/* Stand-in for the HSM maker's client library: Encrypt command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_Encrypt {
	public M_CipherText cipher;
}
