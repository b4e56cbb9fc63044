/* Stand-in for the HSM maker's client library: key material, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyData {
	public long type;
	public Object data;
}
