/* Stand-in for the HSM maker's client library: GenerateKey command reply, written for the HSM stand-in's key generation. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_GenerateKey {
	public M_KeyID key;
}
