/* Stand-in for the HSM maker's client library: triple DES key value, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_DES3Key {
	public byte[] value;
}
