/* Stand-in for the HSM maker's client library: LoadFipsAuth command arguments (the card in the slot and its pass phrase), written for the HSM stand-in's FIPS commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_LoadFipsAuth {
	public M_ModuleID module;
	public M_SlotID slot;
	public M_Word ic;
	public String pp;
}
