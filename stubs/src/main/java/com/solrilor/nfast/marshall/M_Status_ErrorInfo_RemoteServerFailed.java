/* Stand-in for the HSM maker's client library: remote server error details, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Status_ErrorInfo_RemoteServerFailed {
	public long flags;
	public M_NetworkAddress addr;
	public M_StatusErrorInfo stinfo;
}
