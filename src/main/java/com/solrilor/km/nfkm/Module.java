package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_ModuleInfo;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetSlotList;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetSlotList;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_SlotListData;

/**
 * A module (HSM) known by the security world. Its data is the world's NFKM_ModuleInfo, refreshed
 * in place by SecurityWorld.setData. Equality is identity: the world keeps one object per module.
 */
public class Module {
	/**
	 * NFKM_ModuleInfo.state of a module that can be used: it answers and is ready for work.
	 */
	static final long STATE_USABLE = 2L;

	private NFKM_ModuleInfo data = null;
	private SecurityWorld sw = null;

	Module(NFKM_ModuleInfo data, SecurityWorld sw) {
		this.sw = sw;
		setData(data);
		int f=SecurityWorld.getDebug().debugFunc(this,"Module",data,sw);
		SecurityWorld.getDebug().debugFuncEnd(f,null);
	}
	void setData(NFKM_ModuleInfo data) {
		int f=SecurityWorld.getDebug().debugFunc(this,"setData",data);
		this.data = data;
		SecurityWorld.getDebug().debugFuncEnd(f,null,null);
	}

	public M_ModuleID getID() {
		return data.module;
	}
	public String getESN() {
		return data.esn.s;
	}
	public SecurityWorld getSecurityWorld() {
		return sw;
	}
	/**
	 * True when the state the world last read for this module is STATE_USABLE.
	 */
	public boolean isUsable() throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"isUsable");
		boolean ans = (data.state == STATE_USABLE);
		SecurityWorld.getDebug().debugFuncEnd(f,this,new Boolean(ans));
		return ans;
	}
	/**
	 * The module's slots, from a GetSlotList, each with its card's data.
	 */
	public Slot[] getSlots() throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"getSlots");
		try {
			M_Cmd_Args_GetSlotList args = new M_Cmd_Args_GetSlotList();
			args.module = getID();
			M_SlotListData[] sl = ((M_Cmd_Reply_GetSlotList)sw.transact(new M_Command(28L,0,args)).reply).slots; // GetSlotList
			Slot[] ret = new Slot[sl.length];
			for (int i=0; i<sl.length; i++) {
				ret[i] = new Slot(sl[i].token.slot,sw.gi.getSlotInfo(getID(),null,sl[i].token.slot,sw.getPartialCardsets()),this);
			}
			SecurityWorld.getDebug().debugFuncEnd(f,this,ret);
			return ret;
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
	/**
	 * The slot with this number, or null when the module has none.
	 */
	public Slot getSlot(int n) throws NFException {
		Slot[] slots = getSlots();
		for (int i=0; i<slots.length; i++) {
			if (slots[i].getID().value == n) {
				return slots[i];
			}
		}
		return null;
	}
}
