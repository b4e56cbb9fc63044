/* Stand-in for the HSM maker's client library: DES key data, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyType_Data_DES {
	public M_DESKey k;
}
