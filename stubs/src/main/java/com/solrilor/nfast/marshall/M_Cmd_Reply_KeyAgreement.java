/* Stand-in for the HSM maker's client library: KeyAgreement command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_KeyAgreement {
	public M_ByteBlock secret;
}
