package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_SlotInfo;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetSlotList;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetSlotList;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_NetworkAddress;
import com.solrilor.nfast.marshall.M_NetworkAddressFamily_Value_INET;
import com.solrilor.nfast.marshall.M_NetworkAddressFamily_Value_INET6;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.M_SlotListData;
import com.solrilor.nfast.marshall.M_Status;
import com.solrilor.nfast.marshall.M_StatusErrorInfo;
import com.solrilor.nfast.marshall.M_Status_ErrorInfo_CrossModule;
import com.solrilor.nfast.marshall.M_Status_ErrorInfo_RemoteServerFailed;
import com.solrilor.nfast.marshall.M_Status_ErrorInfo_nCErrno;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.PrintoutContext;

/**
 * A slot of a module known by the security world.
 */

public class Slot {
	private NFKM_SlotInfo data=null;
	private Module m=null;
	private M_SlotID id=null;
	/**
	 * 
	 * @param id The slot id
	 * @param data The slot data
	 * @param m The module to which this slot belongs
	 */
	Slot(M_SlotID id, NFKM_SlotInfo data, Module m) {
		this.m=m;
		// Stores a copy of the id value, so later changes to the caller's M_SlotID do not move
		// this slot. A null id throws here.
		this.id=new M_SlotID(id.value);
		setData(data);
		int f=SecurityWorld.getDebug().debugFunc(this,"Slot",id,data,m);
		SecurityWorld.getDebug().debugFuncEnd(f,null);
	}
	void setData(NFKM_SlotInfo data) {
		int f=SecurityWorld.getDebug().debugFunc(this,"setData",data);
		this.data=data;
		SecurityWorld.getDebug().debugFuncEnd(f,null,null);
	}
	public void printout(PrintoutContext p) {
		p.pushIndent(".data");
		if (this.data==null) p.println("= null");
		else this.data.printout(p);
		p.popIndent();
        p.pushIndent(".m");
		if (this.m==null) p.println("= null");
		else p.println("= "+Integer.toHexString(m.hashCode()));
		p.popIndent();
        p.pushIndent(".id");
		if (this.id==null) p.println("= null");
		else this.id.printout(p);
		p.popIndent();
   	}
	/**
	 * id is set in the only constructor, so it is never null here.
	 */
	public String toString() { return "Slot@"+this.id.value; }
	public boolean equals(Object o) {
		int f=SecurityWorld.getDebug().debugFunc(this,"equals",o);
		if (!(o instanceof Slot)) return false;
		Slot co=(Slot)o;
		// Two slots are equal when they share slot id and module. A null m on this side throws.
		boolean ans=(this.id.equals(co.id) && this.m.equals(co.m));
		SecurityWorld.getDebug().debugFuncEnd(f,this,new Boolean(ans));
		return ans;
	}
	public int hashCode() {
		int hc=0;
		// Mixes module and then id with factor 31, the same fields equals compares. Null fields
		// count as 0.
		hc=31*hc+(m==null?0:m.hashCode());
		hc=31*hc+(id==null?0:id.hashCode());
		return hc;
	}
	/**
	 * Update the data stored in this object with fresh slot information.
	 * @throws com.solrilor.nfast.NFException
	 */
	public void update() throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"update");
		try {
			// Holds the security world's lock for the fetch, so the refresh does not interleave
			// with other holders of that lock.
			synchronized (m.getSecurityWorld()) {
				setData(m.getSecurityWorld().gi.getSlotInfo(null,this.m.getESN(),this.id,this.m.getSecurityWorld().getPartialCardsets()));
			}
			SecurityWorld.getDebug().debugFuncEnd(f,this);
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
	/**
	 * Get the current state of the slot
	 */
	public long getSlotState() {
		int f=SecurityWorld.getDebug().debugFunc(this,"getSlotState");
		// With no cached data, the fixed value 7 is returned in place of slotstate.
		long ans=7L;
		if (this.data!=null) ans=this.data.slotstate;
		SecurityWorld.getDebug().debugFuncEnd(f,this,new Long(ans));
		return ans;
	}
	/**
	 * Get the card set to which a slot's smartcard belongs
	 */
	public CardSet getCardSet() {
		int f=SecurityWorld.getDebug().debugFunc(this,"getCardSet");
		CardSet ans=null;
		// Builds a new CardSet on each call. Returns null when there is no data or no card set.
		if (this.data!=null && this.data.cardset!=null) ans=new CardSet(this.data.cardset,this.m.getSecurityWorld());
		SecurityWorld.getDebug().debugFuncEnd(f,this,ans);
		return ans;
	}
	/**
	 * Get the module to which this slot belongs
	 */
	public Module getModule() {
		int f=SecurityWorld.getDebug().debugFunc(this,"getModule");
		SecurityWorld.getDebug().debugFuncEnd(f,null,m);
		return m;
	}
	/**
	 * Get the id of this slot
	 */
	public M_SlotID getID() {
		int f=SecurityWorld.getDebug().debugFunc(this,"getSlotID");
		SecurityWorld.getDebug().debugFuncEnd(f,null,id);
		// Returns the stored id itself, not a copy.
		return id;
	}
	/**
	 * Get the IC field for this slot's card, from a GetSlotList
	 */
	public M_Word getIC() throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"getIC");
		M_Word ic=null;
		try {
		   	// Fetches the module's whole slot list on every call, so nothing is cached.
		   	M_Command cmd=new M_Command();
		   	M_Cmd_Args_GetSlotList args=new M_Cmd_Args_GetSlotList();
		   	cmd.cmd=28L;
		   	cmd.args=args;
		   	args.module=m.getID();
		   	M_Reply reply=m.getSecurityWorld().transact(cmd,true);
			if (reply.status==0L) {
				M_Cmd_Reply_GetSlotList rep=(M_Cmd_Reply_GetSlotList)reply.reply;
				M_SlotListData[] slots=rep.slots;
				for(int i=0;i<slots.length;i++) {
					if (slots[i].token.slot.equals(id)) {
						ic=slots[i].token.ic;
						break;
					}
				}
			}
		   	// A failed status and a missing slot both yield 0, so a result of 0 cannot tell those
		   	// cases apart from a real IC of 0.
		   	if (ic==null) ic=new M_Word(0L);
			SecurityWorld.getDebug().debugFuncEnd(f,this,ic);
			return ic;
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
	/**
	 * Returns the cached NFKM_SlotInfo of this slot
	 */
	public NFKM_SlotInfo getData() {
		return this.data;
	}

	/**
	 * Returns a text representation of the status code, with any extended
	 * error information if present. Remote failures include the status at the
	 * remote end.
	 */
	public static String getExtendedErrorMsgs(M_StatusErrorInfo err) {
		String msg = M_Status.toString(err.st);
		if (err.einfo instanceof M_Status_ErrorInfo_RemoteServerFailed) {
			M_Status_ErrorInfo_RemoteServerFailed remFail = (M_Status_ErrorInfo_RemoteServerFailed) err.einfo;
			// When bit 0 of flags is set the remote address is printed. Otherwise "<us>" is
			// appended.
			if ((remFail.flags & 1L) > 0) {
				msg += ", INET=" + printIPAddr(remFail.addr);
			}
			else {
				msg += ", <us>";
			}
			if (remFail.stinfo != null) {
				msg += " "+getExtendedErrorMsgs(remFail.stinfo);
			}
		}
		else if (err.einfo instanceof M_Status_ErrorInfo_CrossModule) {
			M_Status_ErrorInfo_CrossModule moduleFail = (M_Status_ErrorInfo_CrossModule) err.einfo;
			// Appends every reason type in order. An empty reasons array adds nothing.
			for (int i=0; i < moduleFail.reasons.length; i++) {
				msg += ", "+M_Status.toString(moduleFail.reasons[i].type);
			}
		}
		else if (err.einfo instanceof M_Status_ErrorInfo_nCErrno) {
			M_Status_ErrorInfo_nCErrno errno = (M_Status_ErrorInfo_nCErrno) err.einfo;
			msg += ", "+errno.strerr.s;
		}
		return msg;
	}

	/**
	 * Generates an IP address and port string from a network address structure
	 */
	private static String printIPAddr(M_NetworkAddress addr) {
		String ip = "";
		byte[] val = null;
		// The family is 2 for IPv4 and 0xa for IPv6. Any other value prints "Unknown address"
		// with no port.
		if (addr.af == 2L) {
			val = ((M_NetworkAddressFamily_Value_INET)addr.addr).addr.value;
		}
		else if (addr.af == 0xaL) {
			val = ((M_NetworkAddressFamily_Value_INET6)addr.addr).addr.value;
		}
		else {
			ip = "Unknown address";
		}
		if (val != null) {
			for (int i = 0 ; i < val.length ; i++) {
				ip += (val[i] >= 0 ? val[i] : 256 + val[i]) + (i != val.length-1 ? "." : "");
			}
			ip += ":" + (addr.af == 2L ? ((M_NetworkAddressFamily_Value_INET)addr.addr).port : ((M_NetworkAddressFamily_Value_INET6)addr.addr).port).value;
		}
		return ip;
	}

}
