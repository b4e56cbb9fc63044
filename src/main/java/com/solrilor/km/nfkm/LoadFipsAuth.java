package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.M_Word;

/**
 * Loads the FIPS authorisation of a strict-FIPS world from the card in a slot. After go, fipskeyid
 * (value 0 when nothing was loaded) and fipsltid hold the key IDs.
 */
public class LoadFipsAuth {
	private CmdCallBack cb = null;
	M_KeyID fipskeyid = null;
	M_KeyID fipsltid = null;

	public LoadFipsAuth(CmdCallBack cb) {
		this.cb = cb;
	}

	/**
	 * The module is given by its ID, or by its ESN when the ID is null.
	 */
	public void go(M_ModuleID module, String esn, M_SlotID slot, M_Word ic, M_ClientID cid) throws NFException {
		throw new UnsupportedOperationException("issue J");
	}
}
