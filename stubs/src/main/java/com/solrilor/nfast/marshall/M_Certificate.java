/* Stand-in for the HSM maker's client library: certificate, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Certificate {
	public M_Hash keyhash;
	public long type;
	public Object body;
	public M_Certificate() { }
	public M_Certificate(M_KeyHash keyhash, long type, M_CertType_CertBody_SigningKey body) {
		this.keyhash = keyhash;
		this.type = type;
		this.body = body;
	}
}
