/* Stand-in for the HSM maker's client library: object handle, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyID {
	public long value;
	public M_KeyID() { }
	public M_KeyID(long value) {
		this.value = value;
	}
	public boolean equals(Object o) {
		return o instanceof M_KeyID && ((M_KeyID) o).value == value;
	}
	public int hashCode() {
		return Long.hashCode(value);
	}
	public String toString() {
		return Long.toString(value);
	}
	public void printout(PrintoutContext p) {
		p.println(toString());
	}
}
