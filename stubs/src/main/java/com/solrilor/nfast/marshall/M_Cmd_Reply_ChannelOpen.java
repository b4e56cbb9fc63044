/* Stand-in for the HSM maker's client library: ChannelOpen command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_ChannelOpen {
	public M_KeyID idch;
	public M_IV new_iv;
}
