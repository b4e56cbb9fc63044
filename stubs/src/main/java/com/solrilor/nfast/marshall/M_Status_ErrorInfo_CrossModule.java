/* Stand-in for the HSM maker's client library: cross-module error details, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Status_ErrorInfo_CrossModule {
	public M_CrossModuleReason[] reasons;
}
