/* Stand-in for the HSM maker's client library: DSA group, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_DSADiscreteLogGroup {
	public M_Bignum p;
	public M_Bignum q;
	public M_Bignum g;
}
