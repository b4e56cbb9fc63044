/* Stand-in for the HSM maker's client library: key generation parameters, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyGenParams {
	public long type;
	public Object params;
}
