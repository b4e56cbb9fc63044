package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_Cmd_Args_ReplaceACS;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ReplaceACS;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * Replaces the administrator card set, using the cards offered in the slot.
 */
public class ReplaceACS {
	private CmdCallBack cb = null;
	private Slot slot = null;

	public ReplaceACS(CmdCallBack cb, Slot slot) {
		this.cb = cb;
		this.slot = slot;
	}

	/**
	 * Reads the current administrator card set, has the module put the admin keys under a new one,
	 * then writes its maxAdmins cards, neededToLoad of which load it, each on a blank card.
	 */
	public void go(int neededToLoad, int maxAdmins) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"go",new Integer(neededToLoad),new Integer(maxAdmins));
		try {
			NFConnection conn = slot.getModule().getSecurityWorld().getCheckedConnection();
			M_Cmd_Args_ReplaceACS args = new M_Cmd_Args_ReplaceACS();
			args.module = slot.getModule().getID();
			args.idkt = LoadAdminKeys.loadACS(cb,conn,slot);
			try {
				M_KeyID lt = ((M_Cmd_Reply_ReplaceACS)GetInfo.transact(conn,new M_Command(163L,0,args)).reply).idkt; // ReplaceACS
				try {
					CreateOCS.writeCards(cb,conn,slot,lt,neededToLoad,maxAdmins,0,"","the new administrator card set");
				} finally {
					CreateOCS.destroy(conn,lt);
				}
			} finally {
				CreateOCS.destroy(conn,args.idkt);
			}
			SecurityWorld.getDebug().debugFuncEnd(f,this);
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
}
