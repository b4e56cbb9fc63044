/* Stand-in for the HSM maker's client library: RSA OAEP label, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Mech_IV_RSApPKCS1OAEP {
	public M_ByteBlock p;
	public M_Mech_IV_RSApPKCS1OAEP() { }
	public M_Mech_IV_RSApPKCS1OAEP(M_ByteBlock p) {
		this.p = p;
	}
}
