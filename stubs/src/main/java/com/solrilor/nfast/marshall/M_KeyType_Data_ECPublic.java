/* Stand-in for the HSM maker's client library: EC public key data, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyType_Data_ECPublic {
	public M_ECCurve curve;
	public M_ECPoint Q;
}
