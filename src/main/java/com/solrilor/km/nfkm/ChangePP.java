package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.M_Word;

/**
 * Changes the pass phrase of the card in a slot.
 */
public class ChangePP {
	private CmdCallBack cb = null;

	public ChangePP(CmdCallBack cb) {
		this.cb = cb;
	}

	/**
	 * The module is given by its ID, or by its ESN when the ID is null.
	 */
	public void go(M_ModuleID module, String esn, M_SlotID slot, M_Word ic) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"go",new Object[] {module, esn, slot, ic});
		try {
			new GetInfo(cb).changePP(module,esn,slot,ic,cb,true);
			SecurityWorld.getDebug().debugFuncEnd(f,this);
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
}
