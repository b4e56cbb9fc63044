package com.solrilor.km.nfkm;

import com.solrilor.jutils.HexFunctions;
import com.solrilor.km.marshall.NFKM_SoftCard;
import com.solrilor.km.marshall.NFKM_SoftCardIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Cmd_Args_LoadSoftCard;
import com.solrilor.nfast.marshall.M_Cmd_Reply_LoadSoftCard;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * A softcard of the security world, known by its ident or by its record. Its logical tokens are
 * kept in the world's LogicalTokenCache, under the ident.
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
		return (id != null) ? id : data.hkltu;
	}
	/**
	 * The logical token of this softcard on the module. When it is not loaded there, it is loaded
	 * with the pass phrase the world's callback gives; null when the callback gives none.
	 */
	public M_KeyID getLogicalTokenID(Module mod) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"getLogicalTokenID",mod);
		try {
			M_Hash h = new M_Hash();
			h.value = getID().value;
			M_KeyID ret = sw.getLogicalTokenCache().get(h,mod);
			if (ret == null) {
				M_Cmd_Args_LoadSoftCard args = new M_Cmd_Args_LoadSoftCard();
				args.pp = sw.gcb.passPhrase("Pass phrase for softcard "+((data != null) ? data.name.s : HexFunctions.byte2hex(h.value)));
				if (args.pp != null) {
					args.module = mod.getID();
					args.hash = h;
					ret = ((M_Cmd_Reply_LoadSoftCard)sw.transact(new M_Command(148L,0,args)).reply).idkt; // LoadSoftCard
					sw.getLogicalTokenCache().put(h,ret,mod);
				}
			}
			SecurityWorld.getDebug().debugFuncEnd(f,this,ret);
			return ret;
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
}
