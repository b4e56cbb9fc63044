/* Stand-in for the HSM maker's client library: GenerateLogicalToken command arguments, written for the HSM stand-in's world and card commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_GenerateLogicalToken {
	public M_ModuleID module;
}
