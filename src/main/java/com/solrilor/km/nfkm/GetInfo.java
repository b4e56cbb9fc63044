package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSet;
import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.km.marshall.NFKM_ExistingObject;
import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.marshall.NFKM_KeyIdent;
import com.solrilor.km.marshall.NFKM_ModuleInfo;
import com.solrilor.km.marshall.NFKM_PartialCardsets;
import com.solrilor.km.marshall.NFKM_SlotInfo;
import com.solrilor.km.marshall.NFKM_SoftCard;
import com.solrilor.km.marshall.NFKM_SoftCardIdent;
import com.solrilor.km.marshall.NFKM_String;
import com.solrilor.km.marshall.NFKM_WorldInfo;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_Certificate;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Cmd_Args_NewEnquiry;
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
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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
	 * With save false there is nothing to attach to, so null.
	 */
	public M_ClientID saveExistingObjects(boolean save) {
		if (save) {
			throw new UnsupportedOperationException("issue G");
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
				wi.flags = 0;
				wi.existingobjects = new NFKM_ExistingObject[0];
			}
			wi.modules = getModules();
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
	 * Sends a simple NewEnquiry to modules 1, 2, ... until one does not answer with status 0.
	 */
	private NFKM_ModuleInfo[] getModules() throws NFException {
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
			mods.add(mi);
		}
		return (NFKM_ModuleInfo[])mods.toArray(new NFKM_ModuleInfo[0]);
	}

	public NFKM_KeyIdent[] listKeys(String appname) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
	public NFKM_Key[] getKeys(String appname, String ident, boolean summary) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
	public NFKM_SoftCard[] getSoftCards(NFKM_SoftCardIdent id) throws NFException {
		throw new UnsupportedOperationException("issue E");
	}
	public NFKM_CardSet[] getCardSets(NFKM_CardSetIdent id) throws NFException {
		throw new UnsupportedOperationException("issue E");
	}
	public M_Certificate getDelgCert(int algTag) throws NFException {
		throw new UnsupportedOperationException("issue J");
	}
	public void checkPP(M_ModuleID module, String esn, M_SlotID slot, M_Word ic, CmdCallBack cb) throws NFException {
		throw new UnsupportedOperationException("issue F");
	}
	public void saveExistingObject(M_ModuleID module, String esn, M_Hash hash, M_KeyID id) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
	public NFKM_SlotInfo getSlotInfo(M_ModuleID module, String esn, M_SlotID slot, NFKM_PartialCardsets pcs) throws NFException {
		throw new UnsupportedOperationException("issue E");
	}
	public String getKeyAppDesc(String appname) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
	public String getKeyInfoX(String appname, String ident) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
}
