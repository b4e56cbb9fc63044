/* Stand-in for the HSM maker's client library: GenerateRandom command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_GenerateRandom {
	public M_ByteBlock data;
}
