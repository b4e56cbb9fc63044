/* Stand-in for the HSM maker's client library: slot and card insertion count, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_SlotTokenInfo {
	public M_SlotID slot;
	public M_Word ic;
}
