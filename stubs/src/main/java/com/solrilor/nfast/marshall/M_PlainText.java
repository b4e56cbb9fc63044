/* Stand-in for the HSM maker's client library: plain text, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_PlainText {
	public long type;
	public Object data;
}
