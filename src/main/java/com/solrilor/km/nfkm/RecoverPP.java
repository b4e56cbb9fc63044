package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Cmd_Args_RecoverPIN;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Hash;

/**
 * Recovers the pass phrase of the card in the slot, or of every card of its set.
 */
public class RecoverPP {
	private CmdCallBack cb = null;
	private Slot slot = null;

	public RecoverPP(CmdCallBack cb, Slot slot) {
		this.cb = cb;
		this.slot = slot;
	}

	/**
	 * The operator card in the slot names the card set. After the administrator cards, the callback
	 * puts back the card (or with doAll each card of the set) to be given a new pass phrase.
	 */
	public void go(boolean doAll) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"go",new Boolean(doAll));
		try {
			slot.update();
			NFKM_CardSetIdent cs = slot.getData().cardset;
			if (cs == null) {
				throw new NFException("No operator card in the slot");
			}
			SecurityWorld sw = slot.getModule().getSecurityWorld();
			int n = doAll ? (int)sw.gi.getCardSets(cs)[0].n : 1;
			M_Cmd_Args_RecoverPIN args = new M_Cmd_Args_RecoverPIN();
			args.hash = new M_Hash();
			args.hash.value = cs.value;
			LoadAdminKeys prog = start(cb,slot,args);
			try {
				for (int i=1; i<=n; i++) {
					String card = doAll ? "card "+i+" of "+n+" of the card set" : "the card";
					if (!cb.insertCard(slot,"Insert "+card+" whose pass phrase is to be recovered")) {
						throw new NFException("Recovering the pass phrase of "+card+" cancelled");
					}
					args.slot = slot.getID();
					args.ic = slot.getIC();
					finish(cb,sw,args,card);
				}
			} finally {
				prog.stop("");
			}
			SecurityWorld.getDebug().debugFuncEnd(f,this);
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}

	/**
	 * In a world with pass-phrase recovery, loads its recovery key from the administrator cards
	 * offered in the slot into args; stop the returned loader when done.
	 */
	static LoadAdminKeys start(CmdCallBack cb, Slot slot, M_Cmd_Args_RecoverPIN args) throws NFException {
		SecurityWorld sw = slot.getModule().getSecurityWorld();
		if (!sw.isPPRecoveryEnabled()) {
			throw new NFException("Pass phrase recovery is not enabled in this security world");
		}
		LoadAdminKeys prog = new LoadAdminKeys(cb,slot);
		args.module = slot.getModule().getID();
		args.idka = prog.go(new int[] {SecurityWorld.NFKM_KP},sw.getCheckedConnection().getClient())[0];
		return prog;
	}

	/**
	 * Asks the new pass phrase of what args names and has the module put it there.
	 */
	static void finish(CmdCallBack cb, SecurityWorld sw, M_Cmd_Args_RecoverPIN args, String what) throws NFException {
		args.pp = cb.newPassPhrase("New pass phrase for "+what);
		if (args.pp == null) {
			throw new NFException("Recovering the pass phrase of "+what+" cancelled");
		}
		sw.transact(new M_Command(162L,0,args)); // RecoverPIN
	}
}
