/* Stand-in for the HSM maker's client library: two-key triple DES key value, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_DES2Key {
	public byte[] value;
}
