/* Stand-in for the HSM maker's client library: named elliptic curve (e.g. secp256r1), written from its callers. */
package com.solrilor.nfast.marshall;

public class M_ECCurve {
	public String name;
}
