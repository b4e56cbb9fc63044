/* Stand-in for the HSM maker's client library: NewEnquiry level one data, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_EnqVer_Data_One {
	public M_EnquiryDataOne one;
}
