/* Stand-in for the HSM maker's client library: two-key triple DES key data, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyType_Data_DES2 {
	public M_DES2Key k;
}
