package com.solrilor.km.nfkm;

import com.solrilor.jutils.HexFunctions;
import com.solrilor.km.marshall.NFKM_CardSet;
import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.km.marshall.NFKM_SlotInfo_flags;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Cmd_Args_LoadLogicalToken;
import com.solrilor.nfast.marshall.M_Cmd_Args_ReadShare;
import com.solrilor.nfast.marshall.M_Cmd_Reply_LoadLogicalToken;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ReadShare;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * A smart-card set (operator card set) of the security world, known by its ident or by its record.
 * Its logical tokens are kept in the world's LogicalTokenCache, under the ident.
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
		return (id != null) ? id : data.hkltu;
	}
	/**
	 * The logical token of this card set on the module, or null when it is not loaded there.
	 */
	public M_KeyID getLogicalTokenID(Module mod) throws NFException {
		return sw.getLogicalTokenCache().get(hash(),mod);
	}
	/**
	 * Loads the card set from the card in the slot: takes its card there if it holds one of this set,
	 * then has the world's callback put in more until the module has read k shares, asking the pass
	 * phrase of each card that has one. Nothing is done when the set is loaded already.
	 */
	public void load(Slot slot) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"load",slot);
		try {
			Module mod = slot.getModule();
			M_Hash h = hash();
			if (getLogicalTokenID(mod) == null) {
				String name = (data != null) ? data.name.s : HexFunctions.byte2hex(h.value);
				sw.addOCSID(h);
				try {
					M_Cmd_Args_LoadLogicalToken largs = new M_Cmd_Args_LoadLogicalToken();
					largs.module = mod.getID();
					largs.hash = h;
					M_KeyID lt = ((M_Cmd_Reply_LoadLogicalToken)sw.transact(new M_Command(144L,0,largs)).reply).idkt; // LoadLogicalToken
					try {
						long needed = 1;
						for (boolean first=true; needed > 0; first=false) {
							slot.update();
							if (!first || !getID().equals(slot.getData().cardset)) {
								if (!sw.gcb.insertCard(slot,"Insert a card of card set "+name)) {
									throw new NFException("Loading card set "+name+" cancelled");
								}
								slot.update();
							}
							M_Cmd_Args_ReadShare args = new M_Cmd_Args_ReadShare();
							args.pp = "";
							if ((slot.getData().flags & NFKM_SlotInfo_flags.f_Passphrase) != 0) {
								args.pp = sw.gcb.passPhrase("Pass phrase for card "+slot.getData().shareno+" of card set "+name);
								if (args.pp == null) {
									throw new NFException("Loading card set "+name+" cancelled");
								}
							}
							args.idkt = lt;
							args.module = mod.getID();
							args.slot = slot.getID();
							args.ic = slot.getData().ic;
							needed = ((M_Cmd_Reply_ReadShare)sw.transact(new M_Command(145L,0,args)).reply).needed; // ReadShare
						}
					} catch (NFException e) {
						sw.destroyKey(lt);
						throw e;
					}
					sw.getLogicalTokenCache().put(h,lt,mod);
				} finally {
					sw.removeOCSID(h);
				}
			}
			SecurityWorld.getDebug().debugFuncEnd(f,this);
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}

	private M_Hash hash() {
		M_Hash h = new M_Hash();
		h.value = getID().value;
		return h;
	}
}
