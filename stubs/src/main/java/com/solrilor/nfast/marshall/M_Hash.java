/* Stand-in for the HSM maker's client library: hash value, written from its callers. */
package com.solrilor.nfast.marshall;

import java.util.Arrays;

import com.solrilor.jutils.HexFunctions;

public class M_Hash {
	public byte[] value;
	public boolean equals(Object o) {
		return o instanceof M_Hash && Arrays.equals(((M_Hash) o).value, value);
	}
	public int hashCode() {
		return Arrays.hashCode(value);
	}
	public String toString() {
		return HexFunctions.byte2hex(value);
	}
}
