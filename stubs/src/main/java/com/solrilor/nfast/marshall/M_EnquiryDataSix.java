/* Stand-in for the HSM maker's client library: module feature enquiry data, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_EnquiryDataSix {
	public M_ModuleFeatures features;
}
