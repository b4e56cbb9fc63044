/* Stand-in for the HSM maker's client library: LoadAdminKey command arguments (the administrator card set's logical token idkt, the NFKM_AdminToken code token), written for the HSM stand-in's admin commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_LoadAdminKey {
	public M_ModuleID module;
	public M_KeyID idkt;
	public long token;
}
