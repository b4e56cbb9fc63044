/* Stand-in for the HSM maker's client library: cross-module error reason, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_CrossModuleReason {
	public long type;
}
