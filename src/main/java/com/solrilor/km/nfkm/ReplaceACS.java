package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/**
 * Replaces the administrator card set, using the cards offered in the slot.
 */
public class ReplaceACS {
	private CmdCallBack cb = null;
	private Slot slot = null;

	public ReplaceACS(CmdCallBack cb, Slot slot) {
		this.cb = cb;
		this.slot = slot;
	}

	public void go(int neededToLoad, int maxAdmins) throws NFException {
		throw new UnsupportedOperationException("issue F");
	}
}
