/* Stand-in for the HSM maker's client library: RSA public key data, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyType_Data_RSAPublic {
	public M_Bignum e;
	public M_Bignum n;
}
