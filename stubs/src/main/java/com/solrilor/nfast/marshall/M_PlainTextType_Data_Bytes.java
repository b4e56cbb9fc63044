/* Stand-in for the HSM maker's client library: byte plain text, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_PlainTextType_Data_Bytes {
	public M_ByteBlock data;
}
