/* Stand-in for the HSM maker's client library: DES key value, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_DESKey {
	public byte[] value;
}
