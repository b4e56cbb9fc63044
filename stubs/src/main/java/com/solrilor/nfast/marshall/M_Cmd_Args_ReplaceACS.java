/* Stand-in for the HSM maker's client library: ReplaceACS command arguments (the current administrator card set's logical token idkt), written for the HSM stand-in's admin commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_ReplaceACS {
	public M_ModuleID module;
	public M_KeyID idkt;
}
