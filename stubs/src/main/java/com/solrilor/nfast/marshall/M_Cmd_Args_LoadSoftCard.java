/* Stand-in for the HSM maker's client library: LoadSoftCard command arguments, written for the HSM stand-in's world and card commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_LoadSoftCard {
	public M_ModuleID module;
	public M_Hash hash;
	public String pp;
}
