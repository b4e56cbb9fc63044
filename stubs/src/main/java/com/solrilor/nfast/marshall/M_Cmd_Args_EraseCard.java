/* Stand-in for the HSM maker's client library: EraseCard command arguments, written for the HSM stand-in's world and card commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_EraseCard {
	public M_ModuleID module;
	public M_SlotID slot;
	public M_Word ic;
}
