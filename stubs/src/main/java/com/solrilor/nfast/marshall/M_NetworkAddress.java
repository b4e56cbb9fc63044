/* Stand-in for the HSM maker's client library: network address, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_NetworkAddress {
	public long af;
	public Object addr;
}
