/* Stand-in for the HSM maker's client library: GetSlotList entry, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_SlotListData {
	public M_SlotTokenInfo token;
}
