/* Stand-in for the HSM maker's client library: key generation size parameter, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyGenParams_Size {
	public long bits;
}
