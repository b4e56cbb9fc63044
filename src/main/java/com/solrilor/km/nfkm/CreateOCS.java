package com.solrilor.km.nfkm;

import com.solrilor.jutils.HexFunctions;
import com.solrilor.km.marshall.NFKM_CardSet;
import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.km.marshall.NFKM_CardSet_flags;
import com.solrilor.km.marshall.NFKM_Card_flags;
import com.solrilor.km.marshall.NFKM_String;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Cmd_Args_Destroy;
import com.solrilor.nfast.marshall.M_Cmd_Args_GenerateLogicalToken;
import com.solrilor.nfast.marshall.M_Cmd_Args_WriteShare;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GenerateLogicalToken;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * Creates an operator card set with the cards offered in the slot, and records it in the world
 * database (file "card_<hex ident>").
 */
public class CreateOCS {
	private CmdCallBack cb = null;
	private Slot slot = null;

	public CreateOCS(CmdCallBack cb, Slot slot) {
		this.cb = cb;
		this.slot = slot;
	}

	/**
	 * forceStdPIN makes the cards' pass phrases recoverable (in a world with pass-phrase recovery);
	 * acs, maxpins and useRTC are not used, nor are fipsAuth and fipsLT (the module asks for FIPS
	 * authorisation only to make keys).
	 */
	public NFKM_CardSetIdent go(int k, int n, boolean acs, int maxpins, boolean forceStdPIN, boolean useRTC, String name, M_ClientID cid, M_KeyID fipsAuth, M_KeyID fipsLT) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"go",new Object[] {new Integer(k), new Integer(n), name});
		try {
			NFConnection conn = new NFConnection(2);
			conn.existingClient(cid);
			M_Cmd_Args_GenerateLogicalToken args = new M_Cmd_Args_GenerateLogicalToken();
			args.module = slot.getModule().getID();
			M_Cmd_Reply_GenerateLogicalToken rep = (M_Cmd_Reply_GenerateLogicalToken)GetInfo.transact(conn,new M_Command(142L,0,args)).reply; // GenerateLogicalToken
			try {
				writeCards(cb,conn,slot,rep.idkt,k,n,forceStdPIN ? NFKM_Card_flags.f_RecoverablePIN : 0,name,"card set "+name);
			} finally {
				destroy(conn,rep.idkt);
			}
			NFKM_CardSet cs = new NFKM_CardSet();
			cs.hkltu = new NFKM_CardSetIdent();
			cs.hkltu.value = rep.hash.value;
			cs.name = new NFKM_String(name);
			cs.k = k;
			cs.n = n;
			cs.flags = forceStdPIN ? NFKM_CardSet_flags.f_PINRecoveryRequired : NFKM_CardSet_flags.f_PINRecoveryForbidden;
			cs.cardnames = new NFKM_String[n];
			for (int i=0; i<n; i++) {
				cs.cardnames[i] = new NFKM_String(name+" "+(i+1));
			}
			GetInfo.save("card_"+HexFunctions.byte2hex(rep.hash.value),cs);
			SecurityWorld.getDebug().debugFuncEnd(f,this,cs.hkltu);
			return cs.hkltu;
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}

	/**
	 * Writes the n shares of the logical token lt, one a card, each into the slot after the callback
	 * had the card put in, with the pass phrase it gives.
	 */
	static void writeCards(CmdCallBack cb, NFConnection conn, Slot slot, M_KeyID lt, int k, int n, long flags, String name, String what) throws NFException {
		for (int i=1; i<=n; i++) {
			String card = "card "+i+" of "+n+" of "+what;
			if (!cb.insertCard(slot,"Insert a blank card for "+card)) {
				throw new NFException("Cancelled writing "+card);
			}
			M_Cmd_Args_WriteShare args = new M_Cmd_Args_WriteShare();
			args.pp = cb.newPassPhrase("New pass phrase for "+card);
			if (args.pp == null) {
				throw new NFException("Cancelled writing "+card);
			}
			args.idkt = lt;
			args.module = slot.getModule().getID();
			args.slot = slot.getID();
			args.k = k;
			args.n = n;
			args.shareno = i;
			args.flags = flags;
			args.name = name;
			GetInfo.transact(conn,new M_Command(143L,0,args)); // WriteShare
		}
	}

	static void destroy(NFConnection conn, M_KeyID id) throws NFException {
		M_Cmd_Args_Destroy args = new M_Cmd_Args_Destroy();
		args.key = id;
		GetInfo.transact(conn,new M_Command(14L,0,args)); // Destroy
	}
}
