/* Stand-in for the HSM maker's client library: GetSlotList command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_GetSlotList {
	public M_SlotListData[] slots;
}
