package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetCardInfo;
import com.solrilor.nfast.marshall.M_Cmd_Args_LoadAdminKey;
import com.solrilor.nfast.marshall.M_Cmd_Args_LoadLogicalToken;
import com.solrilor.nfast.marshall.M_Cmd_Args_ReadShare;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetCardInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_LoadAdminKey;
import com.solrilor.nfast.marshall.M_Cmd_Reply_LoadLogicalToken;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ReadShare;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * Loads administrator keys from the administrator cards offered in the slot; stop ends the session
 * and unloads them.
 */
public class LoadAdminKeys {
	private CmdCallBack cb = null;
	private Slot slot = null;
	private NFConnection conn = null;
	private M_KeyID[] keys = null;

	public LoadAdminKeys(CmdCallBack cb, Slot slot) {
		this.cb = cb;
		this.slot = slot;
	}

	/**
	 * Returns the key IDs of the administrator keys named by indices (SecurityWorld.NFKM_K...).
	 * They belong to the client cid and stay loaded until stop.
	 */
	public M_KeyID[] go(int[] indices, M_ClientID cid) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"go",indices,cid);
		try {
			conn = new NFConnection(2);
			conn.existingClient(cid);
			M_KeyID acs = loadACS(cb,conn,slot);
			try {
				keys = new M_KeyID[indices.length];
				M_Cmd_Args_LoadAdminKey args = new M_Cmd_Args_LoadAdminKey();
				args.module = slot.getModule().getID();
				args.idkt = acs;
				for (int i=0; i<indices.length; i++) {
					args.token = indices[i];
					keys[i] = ((M_Cmd_Reply_LoadAdminKey)GetInfo.transact(conn,new M_Command(161L,0,args)).reply).idka; // LoadAdminKey
				}
			} catch (NFException e) {
				stop(e.getMessage());
				throw e;
			} finally {
				CreateOCS.destroy(conn,acs);
			}
			SecurityWorld.getDebug().debugFuncEnd(f,this,keys);
			return keys;
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
	/**
	 * Unloads the keys go loaded; msg says why.
	 */
	public void stop(String msg) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"stop",msg);
		try {
			for (int i=0; keys != null && i<keys.length; i++) {
				if (keys[i] != null) {
					CreateOCS.destroy(conn,keys[i]);
				}
			}
			keys = null;
			SecurityWorld.getDebug().debugFuncEnd(f,this);
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}

	/**
	 * The administrator card set's logical token, rebuilt from the card in the slot if it is an
	 * administrator card, then from those the callback has put in until the module has read k
	 * shares, asking the pass phrase of each card that has one.
	 */
	static M_KeyID loadACS(CmdCallBack cb, NFConnection conn, Slot slot) throws NFException {
		M_Cmd_Args_GetCardInfo iargs = new M_Cmd_Args_GetCardInfo();
		iargs.module = slot.getModule().getID();
		iargs.slot = slot.getID();
		M_Cmd_Args_ReadShare args = new M_Cmd_Args_ReadShare();
		args.module = iargs.module;
		args.slot = iargs.slot;
		try {
			for (long needed=1; needed > 0; ) {
				M_Cmd_Reply_GetCardInfo card = (M_Cmd_Reply_GetCardInfo)GetInfo.transact(conn,new M_Command(146L,0,iargs)).reply; // GetCardInfo
				if (args.idkt != null || card.state != 4) {
					if (!cb.insertCard(slot,"Insert an administrator card")) {
						throw new NFException("Loading the administrator card set cancelled");
					}
					card = (M_Cmd_Reply_GetCardInfo)GetInfo.transact(conn,new M_Command(146L,0,iargs)).reply; // GetCardInfo
				}
				if (args.idkt == null) {
					M_Cmd_Args_LoadLogicalToken largs = new M_Cmd_Args_LoadLogicalToken();
					largs.module = iargs.module;
					largs.hash = card.hash;
					args.idkt = ((M_Cmd_Reply_LoadLogicalToken)GetInfo.transact(conn,new M_Command(144L,0,largs)).reply).idkt; // LoadLogicalToken
				}
				args.pp = card.passphrase ? cb.passPhrase("Pass phrase for administrator card "+card.shareno) : "";
				if (args.pp == null) {
					throw new NFException("Loading the administrator card set cancelled");
				}
				args.ic = card.ic;
				needed = ((M_Cmd_Reply_ReadShare)GetInfo.transact(conn,new M_Command(145L,0,args)).reply).needed; // ReadShare
			}
		} catch (NFException e) {
			if (args.idkt != null) {
				CreateOCS.destroy(conn,args.idkt);
			}
			throw e;
		}
		return args.idkt;
	}
}
