/* Stand-in for the HSM maker's client library: RSA cipher text, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Mech_Cipher_RSApPKCS1 {
	public M_Bignum m;
}
