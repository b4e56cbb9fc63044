package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.M_Word;

/**
 * Checks the pass phrase of the card in a slot.
 */
public class CheckPP {
	private CmdCallBack cb = null;

	public CheckPP(CmdCallBack cb) {
		this.cb = cb;
	}

	/**
	 * The module is given by its ID, or by its ESN when the ID is null.
	 */
	public void go(M_ModuleID module, String esn, M_SlotID slot, M_Word ic) throws NFException {
		new GetInfo(cb).checkPP(module,esn,slot,ic,cb);
	}
}
