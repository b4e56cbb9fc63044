package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.M_Word;

/**
 * Erases the card in a slot.
 */
public class EraseC {
	private CmdCallBack cb = null;

	public EraseC(CmdCallBack cb) {
		this.cb = cb;
	}

	/**
	 * The module is given by its ID, or by its ESN when the ID is null.
	 */
	public void go(M_ModuleID module, String esn, M_SlotID slot, M_Word ic, M_ClientID cid, M_KeyID fipsAuth, M_KeyID fipsLT) throws NFException {
		throw new UnsupportedOperationException("issue E");
	}
}
