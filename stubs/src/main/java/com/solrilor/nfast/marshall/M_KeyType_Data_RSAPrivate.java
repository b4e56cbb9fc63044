/* Stand-in for the HSM maker's client library: RSA private key data (CRT form), written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyType_Data_RSAPrivate {
	public M_Bignum p;
	public M_Bignum q;
	public M_Bignum e;
	public M_Bignum dmp1;
	public M_Bignum dmq1;
	public M_Bignum iqmp;
}
