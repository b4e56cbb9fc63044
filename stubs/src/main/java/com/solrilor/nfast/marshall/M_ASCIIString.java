/* Stand-in for the HSM maker's client library: ASCII string, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_ASCIIString {
	public String s;
}
