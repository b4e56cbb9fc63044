/* Stand-in for the HSM maker's client library: client identifier, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_ClientID {
	public long value;
	public boolean equals(Object o) {
		return o instanceof M_ClientID && ((M_ClientID) o).value == value;
	}
	public int hashCode() {
		return Long.hashCode(value);
	}
}
