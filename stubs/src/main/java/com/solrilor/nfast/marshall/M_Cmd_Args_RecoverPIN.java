/* Stand-in for the HSM maker's client library: RecoverPIN command arguments (the card in the slot, of the card set with ident hash, or with slot null the softcard with ident hash; the loaded pass-phrase recovery key idka; the new pass phrase pp), written for the HSM stand-in's admin commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_RecoverPIN {
	public M_ModuleID module;
	public M_SlotID slot;
	public M_Word ic;
	public M_Hash hash;
	public M_KeyID idka;
	public String pp;
}
