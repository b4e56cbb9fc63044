/* Stand-in for the HSM maker's client library: NewEnquiry command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_NewEnquiry {
	public M_ModuleID module;
	public long flags;
	public Object data;
}
