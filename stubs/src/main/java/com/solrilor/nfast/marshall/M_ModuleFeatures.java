/* Stand-in for the HSM maker's client library: module feature flags, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_ModuleFeatures {
	public long features;
}
