/* Stand-in for the HSM maker's client library: InitWorld command arguments (flags: the NFKM_InitWorldParams_f word; tokens: the NFKM_AdminToken codes of the admin keys to make), written for the HSM stand-in's world and card commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_InitWorld {
	public M_ModuleID module;
	public long flags;
	public long[] tokens;
}
