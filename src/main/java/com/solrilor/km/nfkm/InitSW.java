package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/**
 * Initialises a security world with the module of the slot, writing the administrator cards.
 */
public class InitSW {
	private CmdCallBack cb = null;
	private Slot slot = null;

	public InitSW(CmdCallBack cb, Slot slot) {
		this.cb = cb;
		this.slot = slot;
	}

	public void go(SWInitialiseParams p, MInitialiseParams q) throws NFException {
		throw new UnsupportedOperationException("issue E");
	}
	public void go(int neededToLoad, int maxAdmins, boolean deleteAdminsIfRemoved, boolean useLongtermRSA, String name) throws NFException {
		throw new UnsupportedOperationException("issue E");
	}
}
