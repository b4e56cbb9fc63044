/* Stand-in for the HSM maker's client library: mechanism IV, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_IV {
	public long mech;
	public Object iv;
}
