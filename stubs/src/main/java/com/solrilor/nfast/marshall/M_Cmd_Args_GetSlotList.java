/* Stand-in for the HSM maker's client library: GetSlotList command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_GetSlotList {
	public M_ModuleID module;
}
