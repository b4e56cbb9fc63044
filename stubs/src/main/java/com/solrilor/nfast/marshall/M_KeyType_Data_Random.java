/* Stand-in for the HSM maker's client library: raw symmetric or HMAC key data, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyType_Data_Random {
	public M_ByteBlock k;
}
