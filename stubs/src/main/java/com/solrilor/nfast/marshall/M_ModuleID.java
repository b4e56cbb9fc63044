/* Stand-in for the HSM maker's client library: module number, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_ModuleID {
	public long value;
	public M_ModuleID() { }
	public M_ModuleID(long value) {
		this.value = value;
	}
	public boolean equals(Object o) {
		return o instanceof M_ModuleID && ((M_ModuleID) o).value == value;
	}
	public int hashCode() {
		return Long.hashCode(value);
	}
	public String toString() {
		return Long.toString(value);
	}
}
