/* Stand-in for the HSM maker's client library: slot number, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_SlotID {
	public long value;
	public M_SlotID() { }
	public M_SlotID(long value) {
		this.value = value;
	}
	public boolean equals(Object o) {
		return o instanceof M_SlotID && ((M_SlotID) o).value == value;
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
