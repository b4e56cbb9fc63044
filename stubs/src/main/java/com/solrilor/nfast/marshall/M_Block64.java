/* Stand-in for the HSM maker's client library: 64-bit block, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Block64 {
	public byte[] value;
}
