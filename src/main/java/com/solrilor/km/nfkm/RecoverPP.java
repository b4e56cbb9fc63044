package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/**
 * Recovers the pass phrase of the card in the slot, or of every card of its set.
 */
public class RecoverPP {
	private CmdCallBack cb = null;
	private Slot slot = null;

	public RecoverPP(CmdCallBack cb, Slot slot) {
		this.cb = cb;
		this.slot = slot;
	}

	public void go(boolean doAll) throws NFException {
		throw new UnsupportedOperationException("issue F");
	}
}
