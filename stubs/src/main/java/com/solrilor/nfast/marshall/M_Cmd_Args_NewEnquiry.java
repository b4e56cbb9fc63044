/* Stand-in for the HSM maker's client library: NewEnquiry command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_NewEnquiry {
	public long flags;
	public long level;
	public M_ModuleID module;
	public M_Cmd_Args_NewEnquiry() { }
	public M_Cmd_Args_NewEnquiry(long flags, long level, M_ModuleID module) {
		this.flags = flags;
		this.level = level;
		this.module = module;
	}
}
