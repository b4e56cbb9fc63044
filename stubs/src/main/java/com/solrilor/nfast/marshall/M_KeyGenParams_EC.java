/* Stand-in for the HSM maker's client library: EC key generation parameters, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyGenParams_EC {
	public M_ECCurve curve;
}
