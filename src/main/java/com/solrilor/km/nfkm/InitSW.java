/*
 * Initialises a security world on the slot's module and records it in the world database. Both
 * public go overloads fill in parameters and pass them to the private go, which builds the list of
 * administrator tokens and sends InitWorld. It then writes the returned card-set token onto
 * administrator cards and destroys that token, even when writing fails. Last, it fills an
 * NFKM_WorldInfo from the parameters and the reply's hashes and saves it as "world", so nothing is
 * saved if any earlier step throws.
 */
package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_AdminToken;
import com.solrilor.km.marshall.NFKM_InitModuleParams_f;
import com.solrilor.km.marshall.NFKM_InitWorldParams_f;
import com.solrilor.km.marshall.NFKM_ModuleInfo;
import com.solrilor.km.marshall.NFKM_ModuleInfo_flags;
import com.solrilor.km.marshall.NFKM_String;
import com.solrilor.km.marshall.NFKM_Time;
import com.solrilor.km.marshall.NFKM_WorldInfo;
import com.solrilor.km.marshall.NFKM_WorldInfo_flags;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_Cmd_Args_InitWorld;
import com.solrilor.nfast.marshall.M_Cmd_Reply_InitWorld;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.UnmarshallContext;

import java.util.Arrays;

/**
 * Initialises a security world with the module of the slot, writing the administrator cards into the
 * slot, then records the world in the world database (file "world").
 */
public class InitSW {
	/**
	 * Each world option: its NFKM_InitWorldParams_f bit, the NFKM_WorldInfo_flags bit it sets and the
	 * admin key (NFKM_AdminToken) it brings, -1 for none.
	 */
	private static final long[][] OPTIONS = {
		{NFKM_InitWorldParams_f.f_StrictFIPS140, NFKM_WorldInfo_flags.f_StrictFIPS140, NFKM_AdminToken.FIPS},
		{NFKM_InitWorldParams_f.f_Recovery, NFKM_WorldInfo_flags.f_Recovery, NFKM_AdminToken.R},
		{NFKM_InitWorldParams_f.f_PINRecovery, NFKM_WorldInfo_flags.f_PINRecovery, NFKM_AdminToken.P},
		{NFKM_InitWorldParams_f.f_RTC, NFKM_WorldInfo_flags.f_RTC, NFKM_AdminToken.RTC},
		{NFKM_InitWorldParams_f.f_NVRAM, NFKM_WorldInfo_flags.f_NVRAM, NFKM_AdminToken.NV},
		{NFKM_InitWorldParams_f.f_SEEDebug, NFKM_WorldInfo_flags.f_SEEDebug, NFKM_AdminToken.DSEE},
		{NFKM_InitWorldParams_f.f_SEEDebugForAll, NFKM_WorldInfo_flags.f_SEEDebugForAll, -1},
		{NFKM_InitWorldParams_f.f_FTO, NFKM_WorldInfo_flags.f_ForeignTokenOpen, NFKM_AdminToken.FTO},
	};

	private CmdCallBack cb = null;
	private Slot slot = null;

	public InitSW(CmdCallBack cb, Slot slot) {
		this.cb = cb;
		this.slot = slot;
	}

	public void go(SWInitialiseParams p, MInitialiseParams q) throws NFException {
		// An empty name is what gets written on the administrator cards.
		go(p,q,"");
	}
	/**
	 * A world with default parameters whose two options are NVRAM and RTC keys; name is written on
	 * the administrator cards.
	 */
	public void go(int neededToLoad, int maxAdmins, boolean useNVRAM, boolean useRTC, String name) throws NFException {
		SWInitialiseParams p = new SWInitialiseParams();
		p.k = neededToLoad;
		p.n = maxAdmins;
		// Only the NVRAM and RTC bits can be set here: for example, useNVRAM true and useRTC false
		// gives f_NVRAM alone, so the tokens become NSO, M and NV.
		p.flags = new NFKM_InitWorldParams_f((useNVRAM ? NFKM_InitWorldParams_f.f_NVRAM : 0) | (useRTC ? NFKM_InitWorldParams_f.f_RTC : 0));
		// With q null, the module is recorded without the ShareTarget flag.
		go(p,null,name);
	}

	private void go(SWInitialiseParams p, MInitialiseParams q, String name) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"go",p,q,name);
		try {
			Module mod = slot.getModule();
			NFConnection conn = mod.getSecurityWorld().getCheckedConnection();
			// opts is the plain bit word of p.flags, tested below against the first column of
			// OPTIONS.
			long opts = word(p.flags);
			NFKM_WorldInfo wi = new NFKM_WorldInfo();
			wi.flags = NFKM_WorldInfo_flags.f_Initialized | NFKM_WorldInfo_flags.f_Usable;
			// NSO and M always take the first two places, and each option can add at most one
			// token, so OPTIONS.length+2 entries are enough; nt counts how many are filled.
			long[] tokens = new long[OPTIONS.length+2];
			tokens[0] = NFKM_AdminToken.NSO;
			tokens[1] = NFKM_AdminToken.M;
			int nt = 2;
			for (int i=0; i<OPTIONS.length; i++) {
				if ((opts & OPTIONS[i][0]) != 0) {
					wi.flags |= OPTIONS[i][1];
					// SEEDebugForAll (-1) sets its world flag but adds no admin token.
					if (OPTIONS[i][2] >= 0) {
						tokens[nt++] = OPTIONS[i][2];
					}
				}
			}
			M_Cmd_Args_InitWorld args = new M_Cmd_Args_InitWorld();
			args.module = mod.getID();
			args.flags = opts;
			// Trimmed to nt entries so the module gets only the chosen tokens; the reply's hashes
			// come in the same order, which the hash indexing below relies on.
			args.tokens = Arrays.copyOf(tokens,nt);
			M_Cmd_Reply_InitWorld rep = (M_Cmd_Reply_InitWorld)GetInfo.transact(conn,new M_Command(140L,0,args)).reply; // InitWorld
			try {
				CreateOCS.writeCards(cb,conn,slot,rep.idkt,p.k,p.n,0,name,"the administrator card set");
			} finally {
				// Runs whether or not writing the cards succeeded, so the card-set token is not
				// left loaded.
				CreateOCS.destroy(conn,rep.idkt);
			}
			wi.kmtype = p.kmtype;
			wi.suite = p.suite;
			wi.createtime = new NFKM_Time();
			wi.acs_k = new M_Word(p.k);
			wi.acs_n = new M_Word(p.n);
			// Indices 0 and 1 hold NSO and M because those always come first in tokens.
			wi.hknso = rep.hashes[0];
			wi.hkm = rep.hashes[1];
			// Looks for FIPS among the optional tokens; because StrictFIPS140 is the first row of
			// OPTIONS, when chosen it lands at index 2.
			for (int i=2; i<nt; i++) {
				if (args.tokens[i] == NFKM_AdminToken.FIPS) {
					wi.hkfips = rep.hashes[i];
				}
			}
			NFKM_ModuleInfo mi = new NFKM_ModuleInfo();
			mi.module = mod.getID();
			mi.esn = new NFKM_String(mod.getESN());
			// ShareTarget is set only when q is given and its flags include f_ShareTarget.
			mi.flags = (q != null && (word(q.flags) & NFKM_InitModuleParams_f.f_ShareTarget) != 0) ? NFKM_ModuleInfo_flags.f_ShareTarget : 0;
			wi.modules = new NFKM_ModuleInfo[] {mi};
			GetInfo.save("world",wi);
			SecurityWorld.getDebug().debugFuncEnd(f,this);
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}

	/**
	 * The word a flags object marshalls to.
	 */
	private static long word(Marshallable m) throws NFException {
		// Marshalls the flags object and reads back its first word, giving its numeric bits.
		return new UnmarshallContext(MarshallContext.marshall(m)).pullWord();
	}
}
