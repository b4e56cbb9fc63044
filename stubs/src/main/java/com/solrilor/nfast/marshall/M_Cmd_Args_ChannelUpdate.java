/* Stand-in for the HSM maker's client library: ChannelUpdate command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_ChannelUpdate {
	public long flags;
	public M_KeyID idch;
	public M_ByteBlock input;
}
