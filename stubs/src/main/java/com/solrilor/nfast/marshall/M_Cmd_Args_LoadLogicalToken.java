/* Stand-in for the HSM maker's client library: LoadLogicalToken command arguments (the ident of the token to rebuild from card shares), written for the HSM stand-in's world and card commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_LoadLogicalToken {
	public M_ModuleID module;
	public M_Hash hash;
}
