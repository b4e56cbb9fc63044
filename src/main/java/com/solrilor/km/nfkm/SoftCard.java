package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_SoftCard;
import com.solrilor.km.marshall.NFKM_SoftCardIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * A softcard of the security world, known by its ident or by its record.
 */
public class SoftCard {
	private NFKM_SoftCardIdent id = null;
	private NFKM_SoftCard data = null;
	private SecurityWorld sw = null;

	public SoftCard(NFKM_SoftCardIdent id, SecurityWorld sw) {
		this.id = id;
		this.sw = sw;
	}
	public SoftCard(NFKM_SoftCard data, SecurityWorld sw) {
		this.data = data;
		this.sw = sw;
	}

	public NFKM_SoftCardIdent getID() {
		throw new UnsupportedOperationException("issue E");
	}
	/**
	 * The logical token of this softcard on the module, or null when it is not loaded there.
	 */
	public M_KeyID getLogicalTokenID(Module mod) throws NFException {
		throw new UnsupportedOperationException("issue E");
	}
}
