/* Stand-in for the HSM maker's client library: WriteShare command arguments (share shareno of k-of-n, card flags NFKM_Card_flags, pass phrase pp, card set name), written for the HSM stand-in's world and card commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_WriteShare {
	public M_KeyID idkt;
	public M_ModuleID module;
	public M_SlotID slot;
	public M_Word ic;
	public long k;
	public long n;
	public long shareno;
	public long flags;
	public String pp;
	public String name;
}
