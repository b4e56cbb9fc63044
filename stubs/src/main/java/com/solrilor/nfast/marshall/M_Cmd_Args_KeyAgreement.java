/* Stand-in for the HSM maker's client library: KeyAgreement command arguments (the provider's DH/ECDH agreement, code 110), written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_KeyAgreement {
	/** The private key. */
	public M_KeyID key;
	/** The other party's public key data. */
	public M_KeyData peer;
}
