/* Stand-in for the HSM maker's client library: system error details, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Status_ErrorInfo_nCErrno {
	public M_ASCIIString strerr;
}
