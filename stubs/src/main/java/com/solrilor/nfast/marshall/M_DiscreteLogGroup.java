/* Stand-in for the HSM maker's client library: DH group, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_DiscreteLogGroup {
	public M_Bignum p;
	public M_Bignum g;
	public M_DiscreteLogGroup() { }
	public M_DiscreteLogGroup(M_Bignum p, M_Bignum g) {
		this.p = p;
		this.g = g;
	}
}
