/* Stand-in for the HSM maker's client library: NewEnquiry level six data, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_EnqVer_Data_Six {
	public M_EnquiryDataOne one;
	public M_EnquiryDataSix six;
}
