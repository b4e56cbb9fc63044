/* Stand-in for the HSM maker's client library: big integer, written from its callers. */
package com.solrilor.nfast.marshall;

import java.math.BigInteger;

public class M_Bignum {
	public BigInteger value;
	public M_Bignum() { }
	public M_Bignum(BigInteger value) {
		this.value = value;
	}
}
