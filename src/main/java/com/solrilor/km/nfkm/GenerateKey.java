package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.marshall.NFKM_SoftCardIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleCert;
import com.solrilor.nfast.marshall.M_ModuleID;

/**
 * Turns loaded key IDs into key blobs and records keys in the world database. stop ends the
 * operation.
 */
public class GenerateKey {
	private CmdCallBack cb = null;

	public GenerateKey(CmdCallBack cb) {
		this.cb = cb;
	}

	public void setClientID(M_ClientID cid, M_KeyID fipsAuth, M_KeyID fipsLT) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
	public NFKM_Key makeBlobs(M_KeyID priv, M_KeyID pub, long flags, NFKM_SoftCardIdent sc, M_KeyID ltid) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
	public NFKM_Key makeBlobs(M_KeyID priv, M_KeyID pub, long flags, NFKM_CardSetIdent cs, M_KeyID ltid) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
	/**
	 * The module is given by its ID, or by its ESN when the ID is null.
	 */
	public void recordKey(NFKM_Key key, M_ModuleCert cert, M_ModuleID module, String esn) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
	public void stop(String msg) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
}
