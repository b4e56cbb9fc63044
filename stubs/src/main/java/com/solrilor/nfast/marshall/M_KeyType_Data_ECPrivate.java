/* Stand-in for the HSM maker's client library: EC private key data, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyType_Data_ECPrivate {
	public M_ECCurve curve;
	public M_Bignum d;
}
