/* Stand-in for the HSM maker's client library: triple DES key data, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyType_Data_DES3 {
	public M_DES3Key k;
}
