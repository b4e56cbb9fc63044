package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Cmd_Args_EraseCard;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.M_Word;

/**
 * Erases the card in a slot, leaving it blank.
 */
public class EraseC {
	private CmdCallBack cb = null;

	public EraseC(CmdCallBack cb) {
		this.cb = cb;
	}

	/**
	 * The module is given by its ID, or by its ESN when the ID is null. The module refuses when the
	 * card in the slot is no longer the one ic counted. fipsAuth and fipsLT are not used (the module
	 * asks for FIPS authorisation only to make keys).
	 */
	public void go(M_ModuleID module, String esn, M_SlotID slot, M_Word ic, M_ClientID cid, M_KeyID fipsAuth, M_KeyID fipsLT) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"go",new Object[] {module, esn, slot, ic});
		try {
			NFConnection conn = new NFConnection(2);
			conn.existingClient(cid);
			M_Cmd_Args_EraseCard args = new M_Cmd_Args_EraseCard();
			args.module = new GetInfo(cb).findModule(module,esn);
			args.slot = slot;
			args.ic = ic;
			GetInfo.transact(conn,new M_Command(147L,0,args)); // EraseCard
			SecurityWorld.getDebug().debugFuncEnd(f,this);
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
}
