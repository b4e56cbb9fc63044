/*
 * Recovers a softcard's pass phrase: go puts the softcard's hash into a RecoverPIN argument,
 * RecoverPP.start loads the world's pass-phrase recovery key from administrator cards, and
 * RecoverPP.finish asks for the new pass phrase and sends the command.
 */
package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_SoftCardIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Cmd_Args_RecoverPIN;
import com.solrilor.nfast.marshall.M_Hash;

/**
 * Recovers the pass phrase of a softcard on a module.
 */
public class RecoverSoftCardPP {
	private CmdCallBack cb = null;
	private Module mod = null;
	private NFKM_SoftCardIdent id = null;

	public RecoverSoftCardPP(CmdCallBack cb, Module mod, NFKM_SoftCardIdent id) {
		this.cb = cb;
		this.mod = mod;
		this.id = id;
	}

	/**
	 * The administrator cards are read in the module's first slot.
	 */
	public void go() throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"go");
		try {
			M_Cmd_Args_RecoverPIN args = new M_Cmd_Args_RecoverPIN();
			args.hash = new M_Hash();
			args.hash.value = id.value;
			// Fails before any card is read if the world lacks pass-phrase recovery; a module with
			// no slots throws on index 0.
			LoadAdminKeys prog = RecoverPP.start(cb,mod.getSlots()[0],args);
			try {
				RecoverPP.finish(cb,mod.getSecurityWorld(),args,"the softcard");
			} finally {
				// Unloads the recovery key even when finish throws, for example when the new pass
				// phrase is cancelled.
				prog.stop("");
			}
			SecurityWorld.getDebug().debugFuncEnd(f,this);
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
}
