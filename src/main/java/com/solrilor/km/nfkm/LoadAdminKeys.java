package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * Loads administrator keys from the administrator cards offered in the slot; stop ends the session
 * and unloads them.
 */
public class LoadAdminKeys {
	private CmdCallBack cb = null;
	private Slot slot = null;

	public LoadAdminKeys(CmdCallBack cb, Slot slot) {
		this.cb = cb;
		this.slot = slot;
	}

	/**
	 * Returns the key IDs of the administrator keys named by indices (SecurityWorld.NFKM_K...).
	 */
	public M_KeyID[] go(int[] indices, M_ClientID cid) throws NFException {
		throw new UnsupportedOperationException("issue F");
	}
	public void stop(String msg) throws NFException {
		throw new UnsupportedOperationException("issue F");
	}
}
