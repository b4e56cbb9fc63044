/* Stand-in for the HSM maker's client library: elliptic curve point, written from its callers. */
package com.solrilor.nfast.marshall;

import java.math.BigInteger;

public class M_ECPoint {
	public BigInteger x;
	public BigInteger y;
}
