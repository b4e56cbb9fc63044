/* Stand-in for the HSM maker's client library: signing key certificate body, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_CertType_CertBody_SigningKey {
	public M_KeyID key;
	public M_CertType_CertBody_SigningKey() { }
	public M_CertType_CertBody_SigningKey(M_KeyID key) {
		this.key = key;
	}
}
