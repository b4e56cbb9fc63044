/* Stand-in for the HSM maker's client library: ACL action, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Action {
	public long type;
	public Object details;
}
