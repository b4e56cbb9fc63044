/* Stand-in for the HSM maker's client library: key application data, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_AppData {
	public byte[] value;
}
