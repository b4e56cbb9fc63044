package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * Creates an operator card set with the cards offered in the slot.
 */
public class CreateOCS {
	private CmdCallBack cb = null;
	private Slot slot = null;

	public CreateOCS(CmdCallBack cb, Slot slot) {
		this.cb = cb;
		this.slot = slot;
	}

	public NFKM_CardSetIdent go(int k, int n, boolean acs, int maxpins, boolean forceStdPIN, boolean useRTC, String name, M_ClientID cid, M_KeyID fipsAuth, M_KeyID fipsLT) throws NFException {
		throw new UnsupportedOperationException("issue E");
	}
}
