/* Stand-in for the HSM maker's client library: DSA public key data, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyType_Data_DSAPublic {
	public M_DSADiscreteLogGroup dlg;
	public M_Bignum y;
}
