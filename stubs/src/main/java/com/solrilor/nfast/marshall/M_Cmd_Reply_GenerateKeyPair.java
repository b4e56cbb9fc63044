/* Stand-in for the HSM maker's client library: GenerateKeyPair command reply, written for the HSM stand-in's key generation. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_GenerateKeyPair {
	public M_KeyID keypriv;
	public M_KeyID keypub;
}
