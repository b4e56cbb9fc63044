/* Stand-in for the HSM maker's client library: module version enquiry data, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_EnquiryDataOne {
	public M_Word releasemajor;
	public M_Word releaseminor;
	public M_Word releasepatch;
	public String esn;
	public long state;
}
