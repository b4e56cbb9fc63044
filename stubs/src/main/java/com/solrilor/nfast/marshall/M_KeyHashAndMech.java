/* Stand-in for the HSM maker's client library: key hash and mechanism, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyHashAndMech {
	public M_Hash hash;
	public long mech;
}
