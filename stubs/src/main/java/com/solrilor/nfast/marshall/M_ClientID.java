/* Stand-in for the HSM maker's client library: client identifier, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_ClientID {
	public long value;
}
