package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetCardInfo;
import com.solrilor.nfast.marshall.M_Cmd_Args_LoadFipsAuth;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetCardInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_LoadFipsAuth;
import com.solrilor.nfast.marshall.M_Command;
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
	 * The module is given by its ID, or by its ESN when the ID is null. Only an administrator card or
	 * an operator card of the world in the slot (read with its pass phrase, if it has one) loads the
	 * FIPS authorisation key and the card's logical token, for the client cid; any other slot state
	 * loads nothing.
	 */
	public void go(M_ModuleID module, String esn, M_SlotID slot, M_Word ic, M_ClientID cid) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"go",new Object[] {module,esn,slot,ic});
		try {
			NFConnection conn = new NFConnection(2);
			conn.existingClient(cid);
			M_Cmd_Args_GetCardInfo iargs = new M_Cmd_Args_GetCardInfo();
			iargs.module = new GetInfo(cb).findModule(module,esn);
			iargs.slot = slot;
			M_Cmd_Reply_GetCardInfo card = (M_Cmd_Reply_GetCardInfo)GetInfo.transact(conn,new M_Command(146L,0,iargs)).reply; // GetCardInfo
			fipskeyid = new M_KeyID(0);
			if (card.state == 4 || card.state == 5) {
				M_Cmd_Args_LoadFipsAuth args = new M_Cmd_Args_LoadFipsAuth();
				args.module = iargs.module;
				args.slot = slot;
				args.ic = ic;
				args.pp = card.passphrase ? cb.passPhrase("Pass phrase for the card in slot "+slot.value) : "";
				if (args.pp == null) {
					throw new NFException("Loading FIPS authorisation cancelled");
				}
				M_Cmd_Reply_LoadFipsAuth rep = (M_Cmd_Reply_LoadFipsAuth)GetInfo.transact(conn,new M_Command(180L,0,args)).reply; // LoadFipsAuth
				fipskeyid = rep.idka;
				fipsltid = rep.idkt;
			}
			SecurityWorld.getDebug().debugFuncEnd(f,this);
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
}
