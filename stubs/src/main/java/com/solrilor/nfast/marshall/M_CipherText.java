/* Stand-in for the HSM maker's client library: cipher text, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_CipherText {
	public long mech;
	public Object iv;
	public Object data;
}
