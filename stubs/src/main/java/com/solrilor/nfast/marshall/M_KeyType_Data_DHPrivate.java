/* Stand-in for the HSM maker's client library: DH private key data, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyType_Data_DHPrivate {
	public M_DiscreteLogGroup dlg;
	public M_Bignum x;
}
