/* Stand-in for the HSM maker's client library: ChannelUpdate command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_ChannelUpdate {
	public M_ByteBlock output;
}
