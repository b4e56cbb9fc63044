/* Stand-in for the HSM maker's client library: DH key generation parameters, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyGenParams_DH {
	public M_DiscreteLogGroup dlg;
	public long bits;
}
