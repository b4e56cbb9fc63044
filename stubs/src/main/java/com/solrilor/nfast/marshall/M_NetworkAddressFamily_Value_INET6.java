/* Stand-in for the HSM maker's client library: IPv6 address, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_NetworkAddressFamily_Value_INET6 {
	public M_ByteBlock addr;
	public M_Word port;
}
