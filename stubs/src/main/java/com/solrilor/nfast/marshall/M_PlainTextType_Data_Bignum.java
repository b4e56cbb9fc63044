/* Stand-in for the HSM maker's client library: bignum plain text, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_PlainTextType_Data_Bignum {
	public M_Bignum m;
}
