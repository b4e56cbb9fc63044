package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSet;
import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * A smart-card set (operator card set) of the security world, known by its ident or by its record.
 */
public class CardSet {
	private NFKM_CardSetIdent id = null;
	private NFKM_CardSet data = null;
	private SecurityWorld sw = null;

	public CardSet(NFKM_CardSetIdent id, SecurityWorld sw) {
		this.id = id;
		this.sw = sw;
	}
	public CardSet(NFKM_CardSet data, SecurityWorld sw) {
		this.data = data;
		this.sw = sw;
	}

	public NFKM_CardSetIdent getID() {
		throw new UnsupportedOperationException("issue E");
	}
	/**
	 * The logical token of this card set on the module, or null when it is not loaded there.
	 */
	public M_KeyID getLogicalTokenID(Module mod) throws NFException {
		throw new UnsupportedOperationException("issue E");
	}
	/**
	 * Loads the card set from the card in the slot.
	 */
	public void load(Slot slot) throws NFException {
		throw new UnsupportedOperationException("issue E");
	}
}
