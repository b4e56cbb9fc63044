/* Stand-in for the HSM maker's client library: ReadShare command arguments, written for the HSM stand-in's world and card commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_ReadShare {
	public M_KeyID idkt;
	public M_ModuleID module;
	public M_SlotID slot;
	public M_Word ic;
	public String pp;
}
