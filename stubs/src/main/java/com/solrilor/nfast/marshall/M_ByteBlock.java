/* Stand-in for the HSM maker's client library: byte block, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_ByteBlock {
	public byte[] value;
	public M_ByteBlock() { }
	public M_ByteBlock(byte[] value) {
		this.value = value;
	}
}
