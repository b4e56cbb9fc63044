/* Stand-in for the HSM maker's client library: DSA key generation parameters, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyGenParams_DSA {
	public M_DSADiscreteLogGroup dlg;
	public long bits;
}
