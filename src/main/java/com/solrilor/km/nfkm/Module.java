package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_ModuleInfo;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ModuleID;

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
	public Slot[] getSlots() {
		throw new UnsupportedOperationException("issue E");
	}
	/**
	 * The slot with this number.
	 */
	public Slot getSlot(int n) throws NFException {
		throw new UnsupportedOperationException("issue E");
	}
}
