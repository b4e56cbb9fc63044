package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_SoftCardIdent;
import com.solrilor.nfast.NFException;

/**
 * Recovers the pass phrase of a softcard on a module.
 */
public class RecoverSoftCardPP {
	private CmdCallBack cb = null;
	private Module mod = null;
	private NFKM_SoftCardIdent id = null;

	public RecoverSoftCardPP(CmdCallBack cb, Module mod, NFKM_SoftCardIdent id) {
		this.cb = cb;
		this.mod = mod;
		this.id = id;
	}

	public void go() throws NFException {
		throw new UnsupportedOperationException("issue F");
	}
}
