/* Stand-in for the HSM maker's client library: ChannelOpen command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_ChannelOpen {
	public long mech;
	public long mode;
	public M_ModuleID module;
	public long type;
	public long flags;
	public M_KeyID key;
	public M_IV given_iv;
}
