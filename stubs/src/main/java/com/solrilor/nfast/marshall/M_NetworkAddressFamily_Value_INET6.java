/* Stand-in for the HSM maker's client library: IPv6 address, written from its callers; Slot reads its port as an IPv4 address's. */
package com.solrilor.nfast.marshall;

public class M_NetworkAddressFamily_Value_INET6 extends M_NetworkAddressFamily_Value_INET {
}
