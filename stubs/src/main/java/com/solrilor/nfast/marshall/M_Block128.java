/* Stand-in for the HSM maker's client library: 128-bit block, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Block128 {
	public byte[] value;
}
