/* Stand-in for the HSM maker's client library: status with error details, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_StatusErrorInfo {
	public long st;
	public Object einfo;
}
