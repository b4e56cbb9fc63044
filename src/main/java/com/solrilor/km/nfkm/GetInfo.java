package com.solrilor.km.nfkm;

import com.solrilor.jutils.HexFunctions;
import com.solrilor.km.marshall.NFKM_CardSet;
import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.km.marshall.NFKM_ExistingObject;
import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.marshall.NFKM_KeyIdent;
import com.solrilor.km.marshall.NFKM_ModuleInfo;
import com.solrilor.km.marshall.NFKM_PartialCardsets;
import com.solrilor.km.marshall.NFKM_SlotInfo;
import com.solrilor.km.marshall.NFKM_SlotInfo_flags;
import com.solrilor.km.marshall.NFKM_SoftCard;
import com.solrilor.km.marshall.NFKM_SoftCardIdent;
import com.solrilor.km.marshall.NFKM_String;
import com.solrilor.km.marshall.NFKM_WorldInfo;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.NFUtils;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_Certificate;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Cmd_Args_ChangeSharePIN;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetCardInfo;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetDelegationCert;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Cmd_Args_NewEnquiry;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetCardInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetDelegationCert;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_NewEnquiry;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_EnqVer_Data_One;
import com.solrilor.nfast.marshall.M_EnqVer_Data_Six;
import com.solrilor.nfast.marshall.M_EnquiryDataOne;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

/**
 * Reads the security world: its database directory (system property com.solrilor.km.worlddir,
 * default "kmdata") and the modules, asked over its own connection. Where a module is given by ID
 * or ESN, a null ID means the ESN names it.
 */
public class GetInfo {
	CmdCallBack gcb = null;
	private NFConnection conn = null;

	public GetInfo(CmdCallBack gcb) {
		this.gcb = gcb;
	}

	/**
	 * The world database directory.
	 */
	static File worldDir() {
		return new File(System.getProperty("com.solrilor.km.worlddir", "kmdata"));
	}

	/**
	 * With save true, the client of this GetInfo's connection, to attach to; the objects recorded
	 * by saveExistingObject (world database file "preload", begun empty here) are its objects. With
	 * save false there is nothing to attach to, so null.
	 */
	public M_ClientID saveExistingObjects(boolean save) throws NFException {
		if (save) {
			if (conn == null) {
				conn = new NFConnection();
			}
			NFKM_WorldInfo p = new NFKM_WorldInfo();
			p.existingobjects = new NFKM_ExistingObject[0];
			save("preload",p);
			return conn.getClient();
		}
		return null;
	}
	public void shutdown() {
		conn = null;
	}
	public void printout(PrintoutContext pc) {
		pc.println("= GetInfo ( worlddir="+worldDir()+" )");
	}

	/**
	 * The world file "world" of the database directory, or a fresh uninitialised world (flags 0)
	 * when there is none; its modules are always those the HSM answers now.
	 */
	public NFKM_WorldInfo getWorldInfo(NFKM_PartialCardsets pcs) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"getWorldInfo",pcs);
		try {
			NFKM_WorldInfo wi;
			File wf = new File(worldDir(), "world");
			if (wf.exists()) {
				wi = new NFKM_WorldInfo(new UnmarshallContext(Files.readAllBytes(wf.toPath())));
			} else {
				wi = new NFKM_WorldInfo();
			}
			wi.modules = getModules(wi.modules);
			wi.existingobjects = existingObjects();
			SecurityWorld.getDebug().debugFuncEnd(f,this,wi);
			return wi;
		} catch (IOException e) {
			NFException x = new NFException("Cannot read world file: "+e.getMessage());
			SecurityWorld.getDebug().debugFuncException(f,x);
			throw x;
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}

	/**
	 * Sends a simple NewEnquiry to modules 1, 2, ... until one does not answer with status 0. A module
	 * the world file records (same ESN) keeps its recorded flags.
	 */
	private NFKM_ModuleInfo[] getModules(NFKM_ModuleInfo[] saved) throws NFException {
		if (conn == null) {
			conn = new NFConnection();
		}
		Vector mods = new Vector();
		for (long n=1; ; n++) {
			M_Command c = new M_Command();
			c.cmd = 53L; // NewEnquiry
			c.args = new M_Cmd_Args_NewEnquiry(0, 1L, new M_ModuleID(n));
			M_Reply reply = conn.transact(c);
			if (reply.status != 0) {
				break;
			}
			Object d = ((M_Cmd_Reply_NewEnquiry)reply.reply).data;
			M_EnquiryDataOne one = (d instanceof M_EnqVer_Data_Six) ? ((M_EnqVer_Data_Six)d).one : ((M_EnqVer_Data_One)d).one;
			NFKM_ModuleInfo mi = new NFKM_ModuleInfo();
			mi.module = new M_ModuleID(n);
			mi.esn = new NFKM_String(one.esn);
			mi.state = one.state;
			mi.flags = 0;
			for (int i=0; saved!=null && i<saved.length; i++) {
				if (saved[i].esn.s.equals(mi.esn.s)) {
					mi.flags = saved[i].flags;
				}
			}
			mods.add(mi);
		}
		return (NFKM_ModuleInfo[])mods.toArray(new NFKM_ModuleInfo[0]);
	}

	/**
	 * The objects saveExistingObject recorded that the module still holds (same hash under the same
	 * ID): the objects of an earlier run of the module are gone.
	 */
	private NFKM_ExistingObject[] existingObjects() throws NFException {
		Vector ret = new Vector();
		Vector files = read("preload");
		if (!files.isEmpty()) {
			NFKM_ExistingObject[] eo = new NFKM_WorldInfo((UnmarshallContext)files.elementAt(0)).existingobjects;
			for (int i=0; i<eo.length; i++) {
				M_Reply reply = conn.transact(new M_Command(13L,0,new M_Cmd_Args_GetKeyInfo(eo[i].id))); // GetKeyInfo
				if (reply.status == 0 && eo[i].hash.equals(((M_Cmd_Reply_GetKeyInfo)reply.reply).hash)) {
					ret.add(eo[i]);
				}
			}
		}
		return (NFKM_ExistingObject[])ret.toArray(new NFKM_ExistingObject[0]);
	}

	/**
	 * The world database file of a key: "key_<appname>_<ident>".
	 */
	static String keyFile(String appname, String ident) {
		return "key_"+appname+"_"+ident;
	}

	public NFKM_KeyIdent[] listKeys(String appname) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"listKeys",appname);
		try {
			NFKM_Key[] keys = getKeys(appname,null,true);
			NFKM_KeyIdent[] ret = new NFKM_KeyIdent[keys.length];
			for (int i=0; i<keys.length; i++) {
				ret[i] = new NFKM_KeyIdent();
				ret[i].appname = keys[i].appname;
				ret[i].ident = keys[i].ident;
			}
			SecurityWorld.getDebug().debugFuncEnd(f,this,ret);
			return ret;
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
	/**
	 * The key records of the world database with this app name and ident (null: any). A summary
	 * record leaves out the blobs and the entries.
	 */
	public NFKM_Key[] getKeys(String appname, String ident, boolean summary) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"getKeys",new Object[] {appname,ident,new Boolean(summary)});
		try {
			Vector ret = new Vector();
			Vector files = read("key_");
			for (int i=0; i<files.size(); i++) {
				NFKM_Key k = new NFKM_Key((UnmarshallContext)files.elementAt(i));
				if ((appname == null || appname.equals(k.appname.s)) && (ident == null || ident.equals(k.ident.s))) {
					if (summary) {
						k.privblob = null;
						k.privblobrecov = null;
						k.pubblob = null;
						k.entries = null;
					}
					ret.add(k);
				}
			}
			SecurityWorld.getDebug().debugFuncEnd(f,this,ret);
			return (NFKM_Key[])ret.toArray(new NFKM_Key[0]);
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
	/**
	 * The softcards of the world database (files "softcard_<hex ident>"), or only the one with this ident.
	 */
	public NFKM_SoftCard[] getSoftCards(NFKM_SoftCardIdent id) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"getSoftCards",id);
		try {
			Vector files = read("softcard_"+((id == null) ? "" : HexFunctions.byte2hex(id.value)));
			NFKM_SoftCard[] ret = new NFKM_SoftCard[files.size()];
			for (int i=0; i<ret.length; i++) {
				ret[i] = new NFKM_SoftCard((UnmarshallContext)files.elementAt(i));
			}
			SecurityWorld.getDebug().debugFuncEnd(f,this,ret);
			return ret;
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
	/**
	 * The card sets of the world database (files "card_<hex ident>"), or only the one with this ident.
	 */
	public NFKM_CardSet[] getCardSets(NFKM_CardSetIdent id) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"getCardSets",id);
		try {
			Vector files = read("card_"+((id == null) ? "" : HexFunctions.byte2hex(id.value)));
			NFKM_CardSet[] ret = new NFKM_CardSet[files.size()];
			for (int i=0; i<ret.length; i++) {
				ret[i] = new NFKM_CardSet((UnmarshallContext)files.elementAt(i));
			}
			SecurityWorld.getDebug().debugFuncEnd(f,this,ret);
			return ret;
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}

	/**
	 * The contents of the world database files whose names start with prefix, in name order.
	 */
	private static Vector read(String prefix) throws NFException {
		Vector ret = new Vector();
		String[] names = worldDir().list();
		if (names != null) {
			Arrays.sort(names);
			for (int i=0; i<names.length; i++) {
				if (names[i].startsWith(prefix)) {
					try {
						ret.add(new UnmarshallContext(Files.readAllBytes(new File(worldDir(), names[i]).toPath())));
					} catch (IOException e) {
						throw new NFException("Cannot read "+names[i]+": "+e.getMessage());
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Writes m, marshalled, as the world database file name.
	 */
	static void save(String name, Marshallable m) throws NFException {
		try {
			worldDir().mkdirs();
			Files.write(new File(worldDir(), name).toPath(), MarshallContext.marshall(m));
		} catch (IOException e) {
			throw new NFException("Cannot write "+name+": "+e.getMessage());
		}
	}

	/**
	 * Sends c on conn; a status other than 0 throws nfkmTransactException.
	 */
	static M_Reply transact(NFConnection conn, M_Command c) throws NFException {
		M_Reply reply = conn.transact(c);
		if (reply.status != 0) {
			throw new nfkmTransactException("Error in transact: "+NFUtils.errorString(reply.status, reply.errorinfo));
		}
		return reply;
	}

	/**
	 * The module's ID, found by its ESN when module is null.
	 */
	M_ModuleID findModule(M_ModuleID module, String esn) throws NFException {
		NFKM_ModuleInfo[] mods = getModules(null);
		for (int i=0; module==null && i<mods.length; i++) {
			if (mods[i].esn.s.equals(esn)) {
				module = mods[i].module;
			}
		}
		if (module == null) {
			throw new NFException("No module with ESN "+esn);
		}
		return module;
	}
	/**
	 * The world's delegation certificate for this algorithm tag, as module 1 gives it (the modules of
	 * a world give the same one).
	 */
	public M_Certificate getDelgCert(int algTag) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"getDelgCert",new Integer(algTag));
		try {
			if (conn == null) {
				conn = new NFConnection();
			}
			M_Cmd_Args_GetDelegationCert args = new M_Cmd_Args_GetDelegationCert();
			args.module = new M_ModuleID(1);
			args.algtag = algTag;
			M_Certificate ret = ((M_Cmd_Reply_GetDelegationCert)transact(conn,new M_Command(181L,0,args)).reply).cert; // GetDelegationCert
			SecurityWorld.getDebug().debugFuncEnd(f,this,ret);
			return ret;
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
	/**
	 * Has the module check the pass phrase the callback (this GetInfo's when cb is null) gives for
	 * the card in the slot; a wrong one throws.
	 */
	public void checkPP(M_ModuleID module, String esn, M_SlotID slot, M_Word ic, CmdCallBack cb) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"checkPP",new Object[] {module,esn,slot,ic});
		try {
			changePP(module,esn,slot,ic,(cb == null) ? gcb : cb,false);
			SecurityWorld.getDebug().debugFuncEnd(f,this);
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
	/**
	 * Asks the pass phrase of the card in the slot and, with change, a new one; the module checks the
	 * first and puts the new one on the card.
	 */
	void changePP(M_ModuleID module, String esn, M_SlotID slot, M_Word ic, CmdCallBack cb, boolean change) throws NFException {
		M_Cmd_Args_ChangeSharePIN args = new M_Cmd_Args_ChangeSharePIN();
		args.module = findModule(module,esn);
		args.slot = slot;
		args.ic = ic;
		args.pp = cb.passPhrase("Pass phrase for the card in slot "+slot.value);
		if (change && args.pp != null) {
			args.newpp = cb.newPassPhrase("New pass phrase for the card in slot "+slot.value);
		}
		if (args.pp == null || (change && args.newpp == null)) {
			throw new NFException("Pass phrase entry cancelled");
		}
		transact(conn,new M_Command(160L,0,args)); // ChangeSharePIN
	}
	/**
	 * Records the object with this hash and ID on the module in the world database file "preload".
	 */
	public void saveExistingObject(M_ModuleID module, String esn, M_Hash hash, M_KeyID id) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"saveExistingObject",new Object[] {module,esn,hash,id});
		try {
			NFKM_WorldInfo p = new NFKM_WorldInfo((UnmarshallContext)read("preload").elementAt(0));
			NFKM_ExistingObject eo = new NFKM_ExistingObject();
			eo.module = findModule(module,esn);
			eo.hash = hash;
			eo.id = id;
			p.existingobjects = Arrays.copyOf(p.existingobjects,p.existingobjects.length+1);
			p.existingobjects[p.existingobjects.length-1] = eo;
			save("preload",p);
			SecurityWorld.getDebug().debugFuncEnd(f,this);
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
	/**
	 * Asks the module about the card in the slot. Only an operator card of this world names its card set.
	 */
	public NFKM_SlotInfo getSlotInfo(M_ModuleID module, String esn, M_SlotID slot, NFKM_PartialCardsets pcs) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"getSlotInfo",new Object[] {module,esn,slot,pcs});
		try {
			M_Cmd_Args_GetCardInfo args = new M_Cmd_Args_GetCardInfo();
			args.module = findModule(module,esn);
			args.slot = slot;
			M_Cmd_Reply_GetCardInfo rep = (M_Cmd_Reply_GetCardInfo)transact(conn,new M_Command(146L,0,args)).reply; // GetCardInfo
			NFKM_SlotInfo si = new NFKM_SlotInfo();
			si.slotstate = rep.state;
			si.ic = rep.ic;
			si.shareno = rep.shareno;
			si.flags = rep.passphrase ? NFKM_SlotInfo_flags.f_Passphrase : 0;
			if (rep.state == 5) {
				si.cardset = new NFKM_CardSetIdent();
				si.cardset.value = rep.hash.value;
			}
			SecurityWorld.getDebug().debugFuncEnd(f,this,si);
			return si;
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
	/**
	 * The description of the key-generation application, or null for an unknown one.
	 */
	public String getKeyAppDesc(String appname) throws NFException {
		return GenKeyApps.description(appname);
	}
	/**
	 * The key's extra information: the text of the first entry of its record of type
	 * Key.NFKM_APPENTRY_NOT_BLOB, or null when there is none.
	 */
	public String getKeyInfoX(String appname, String ident) throws NFException {
		NFKM_Key[] keys = getKeys(appname,ident,false);
		for (int i=0; keys.length == 1 && i<keys[0].entries.length; i++) {
			if (keys[0].entries[i].type == Key.NFKM_APPENTRY_NOT_BLOB) {
				return new String(keys[0].entries[i].data.value,StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
