/* Stand-in for the HSM maker's client library: ChangeSharePIN command arguments (the card's pass phrase pp and the new one newpp, null to check pp only), written for the HSM stand-in's admin commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_ChangeSharePIN {
	public M_ModuleID module;
	public M_SlotID slot;
	public M_Word ic;
	public String pp;
	public String newpp;
}
