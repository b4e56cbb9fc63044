package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.marshall.NFKM_Key_flags;
import com.solrilor.km.marshall.NFKM_SoftCardIdent;
import com.solrilor.km.marshall.NFKM_Time;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_CertType_CertBody_SigningKey;
import com.solrilor.nfast.marshall.M_Certificate;
import com.solrilor.nfast.marshall.M_CertificateList;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Cmd_Args_MakeBlob;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_MakeBlob;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyHash;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleCert;
import com.solrilor.nfast.marshall.M_ModuleID;

/**
 * Turns loaded key IDs into key blobs and records keys in the world database. stop ends the
 * operation.
 */
public class GenerateKey {
	/**
	 * The protection bits of NFKM_Key.flags (module 0x10, card set 0x20, softcard 0x4000) and the
	 * recovery bit that asks for a recovery blob.
	 */
	private static final long PROTECTION_MASK = 0x4070L;
	private static final long RECOVERY_MASK = 0x3L;
	private static final long RECOVERY_ENABLED = 0x1L;

	private CmdCallBack cb = null;
	private NFConnection conn = null;
	private M_CertificateList certs = null;

	public GenerateKey(CmdCallBack cb) {
		this.cb = cb;
	}

	/**
	 * The blobs are made by the client whose key IDs they are given. With a FIPS authorisation key,
	 * each MakeBlob carries the certificate list signed with it (and the delegation certificate).
	 */
	public void setClientID(M_ClientID cid, M_KeyID fipsAuth, M_KeyID fipsLT) throws NFException {
		conn = new NFConnection(2);
		conn.existingClient(cid);
		certs = null;
		if (fipsAuth != null) {
			M_KeyHash h = ((M_Cmd_Reply_GetKeyInfo)GetInfo.transact(conn,new M_Command(13L,0,new M_Cmd_Args_GetKeyInfo(fipsAuth))).reply).hash; // GetKeyInfo
			certs = new M_CertificateList(new M_Certificate[] {new M_Certificate(h,1,new M_CertType_CertBody_SigningKey(fipsAuth)), new GetInfo(cb).getDelgCert(150)});
		}
	}
	/**
	 * Softcard protection: the private blob opens with the softcard's logical token ltid.
	 */
	public NFKM_Key makeBlobs(M_KeyID priv, M_KeyID pub, long flags, NFKM_SoftCardIdent sc, M_KeyID ltid) throws NFException {
		NFKM_Key k = makeBlobs(priv, pub, flags, ltid, NFKM_Key_flags.f_ProtectionPassPhrase);
		k.softcard = sc;
		return k;
	}
	/**
	 * Card set protection (the private blob opens with its logical token ltid), or module
	 * protection when cs is null (the private blob opens with the world key).
	 */
	public NFKM_Key makeBlobs(M_KeyID priv, M_KeyID pub, long flags, NFKM_CardSetIdent cs, M_KeyID ltid) throws NFException {
		NFKM_Key k = makeBlobs(priv, pub, flags, ltid, (cs == null) ? NFKM_Key_flags.f_ProtectionModule : NFKM_Key_flags.f_ProtectionCardSet);
		k.cardset = cs;
		return k;
	}

	/**
	 * A record with the key's hash, its protection and its blobs: the recovery blob (under the
	 * world key) only when the flags enable recovery; an empty blob for a missing half.
	 */
	private NFKM_Key makeBlobs(M_KeyID priv, M_KeyID pub, long flags, M_KeyID ltid, long protection) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"makeBlobs",new Object[] {priv,pub,new Long(flags),ltid});
		try {
			NFKM_Key k = new NFKM_Key();
			k.v = 1;
			k.flags = (flags & ~PROTECTION_MASK) | protection;
			M_Cmd_Args_GetKeyInfo gargs = new M_Cmd_Args_GetKeyInfo((priv != null) ? priv : pub);
			k.hash = ((M_Cmd_Reply_GetKeyInfo)GetInfo.transact(conn,new M_Command(13L,0,gargs)).reply).hash; // GetKeyInfo
			k.privblob = blob(priv,ltid);
			k.privblobrecov = blob(((flags & RECOVERY_MASK) == RECOVERY_ENABLED) ? priv : null,null);
			k.pubblob = blob(pub,null);
			k.gentime = new NFKM_Time();
			SecurityWorld.getDebug().debugFuncEnd(f,this,k);
			return k;
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}

	/**
	 * The key's blob under the logical token, or under the world key when ltid is null.
	 */
	private M_ByteBlock blob(M_KeyID key, M_KeyID ltid) throws NFException {
		if (key == null) {
			return new M_ByteBlock(new byte[0]);
		}
		M_Cmd_Args_MakeBlob args = new M_Cmd_Args_MakeBlob();
		args.key = key;
		if (ltid != null) {
			args.flags = 1L;
			args.idkt = ltid;
		}
		M_Command c = new M_Command(172L,(certs == null) ? 0 : 4L,args); // MakeBlob
		c.certs = certs;
		return ((M_Cmd_Reply_MakeBlob)GetInfo.transact(conn,c).reply).blob;
	}

	/**
	 * Writes the record as the key's world database file, replacing an earlier one.
	 * The module is given by its ID, or by its ESN when the ID is null.
	 */
	public void recordKey(NFKM_Key key, M_ModuleCert cert, M_ModuleID module, String esn) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"recordKey",new Object[] {key,cert,module,esn});
		try {
			GetInfo.save(GetInfo.keyFile(key.appname.s,key.ident.s),key);
			SecurityWorld.getDebug().debugFuncEnd(f,this);
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
	/**
	 * Ends the operation; a message other than "" is the error it failed with, thrown again.
	 */
	public void stop(String msg) throws NFException {
		conn = null;
		if (!"".equals(msg)) {
			throw new NFException(msg);
		}
	}
}
