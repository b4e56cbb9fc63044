/* Stand-in for the HSM maker's client library: word value, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Word {
	public long value;
	public M_Word() { }
	public M_Word(long value) {
		this.value = value;
	}
	public boolean equals(Object o) {
		return o instanceof M_Word && ((M_Word) o).value == value;
	}
	public int hashCode() {
		return Long.hashCode(value);
	}
	public String toString() {
		return Long.toString(value);
	}
}
