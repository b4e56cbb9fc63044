package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.marshall.NFKM_Key_flags;
import com.solrilor.km.marshall.NFKM_String;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ACL;
import com.solrilor.nfast.marshall.M_Act_Details_OpPermissions;
import com.solrilor.nfast.marshall.M_Action;
import com.solrilor.nfast.marshall.M_Cmd_Args_GenerateKey;
import com.solrilor.nfast.marshall.M_Cmd_Args_GenerateKeyPair;
import com.solrilor.nfast.marshall.M_Cmd_Args_Import;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GenerateKey;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GenerateKeyPair;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Import;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_PermissionGroup;
import com.solrilor.nfast.marshall.M_UseLimit;

/**
 * Makes keys of the security world on a module, protected by the module, a card set or a softcard,
 * without recording them (Key.save records them).
 */
public class KeyGenerator {
	/**
	 * OpPermissions of a private or secret key of the world: every operation but ExportAsPlain (4);
	 * a public half may be exported.
	 */
	private static final long KEY_PERMS = 0xFFFBL;
	private static final long PUB_PERMS = 0xFFFFL;

	private SecurityWorld sw = null;

	public KeyGenerator(SecurityWorld sw) {
		this.sw = sw;
	}

	public Key generateUnrecordedKey(M_KeyGenParams params, Module mod, SoftCard sc, Key seeinteg, Object extra) throws NFException {
		return makeKey(params, null, null, mod, null, sc, seeinteg);
	}
	public Key generateUnrecordedKey(M_KeyGenParams params, Module mod, CardSet cs, Key seeinteg, Object extra) throws NFException {
		return makeKey(params, null, null, mod, cs, null, seeinteg);
	}
	public Key importUnrecordedKey(M_KeyData priv, M_KeyData pub, Module mod, SoftCard sc, Key seeinteg, Object extra) throws NFException {
		return makeKey(null, priv, pub, mod, null, sc, seeinteg);
	}
	public Key importUnrecordedKey(M_KeyData priv, M_KeyData pub, Module mod, CardSet cs, Key seeinteg, Object extra) throws NFException {
		return makeKey(null, priv, pub, mod, cs, null, seeinteg);
	}

	/**
	 * Generates the key (params.type the key type, the private one for a key pair) or imports priv
	 * and pub (null for a secret key), on mod. The unrecorded Key holds the key IDs; its flags give
	 * the protection (the card set's, the softcard's or, when both are null, the module's) and the
	 * recovery the world has.
	 */
	private Key makeKey(M_KeyGenParams params, M_KeyData priv, M_KeyData pub, Module mod, CardSet cs, SoftCard sc, Key seeinteg) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"makeKey",new Object[] {params,priv,pub,mod,cs,sc,seeinteg});
		try {
			M_KeyID id;
			M_KeyID pubid = null;
			if (params == null) {
				id = importKey(priv, KEY_PERMS, mod);
				if (pub != null) {
					pubid = importKey(pub, PUB_PERMS, mod);
				}
			} else if (params.type == 2L || params.type == 6L || params.type == 19L || params.type == 47L || params.type == 48L) {
				M_Cmd_Args_GenerateKeyPair args = new M_Cmd_Args_GenerateKeyPair();
				args.module = mod.getID();
				args.params = params;
				args.aclpriv = acl(KEY_PERMS);
				args.aclpub = acl(PUB_PERMS);
				M_Cmd_Reply_GenerateKeyPair rep = (M_Cmd_Reply_GenerateKeyPair)sw.transact(fips(new M_Command(171L,0,args),mod)).reply; // GenerateKeyPair
				id = rep.keypriv;
				pubid = rep.keypub;
			} else {
				M_Cmd_Args_GenerateKey args = new M_Cmd_Args_GenerateKey();
				args.module = mod.getID();
				args.params = params;
				args.acl = acl(KEY_PERMS);
				id = ((M_Cmd_Reply_GenerateKey)sw.transact(fips(new M_Command(170L,0,args),mod)).reply).key; // GenerateKey
			}
			Key k = new Key(sw);
			NFKM_Key d = k.getData();
			d.flags = sw.isRecoveryEnabled() ? NFKM_Key_flags.f_RecoveryEnabled : NFKM_Key_flags.f_RecoveryDisabled;
			if (cs != null) {
				d.flags |= NFKM_Key_flags.f_ProtectionCardSet;
				d.cardset = cs.getID();
			} else if (sc != null) {
				d.flags |= NFKM_Key_flags.f_ProtectionPassPhrase;
				d.softcard = sc.getID();
			} else {
				d.flags |= NFKM_Key_flags.f_ProtectionModule;
			}
			if (seeinteg != null) {
				d.identseeinteg = new NFKM_String(seeinteg.getIdent());
			}
			k.setKeyIDs(id, pubid, mod);
			SecurityWorld.getDebug().debugFuncEnd(f,this,k);
			return k;
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}

	private M_KeyID importKey(M_KeyData kd, long perms, Module mod) throws NFException {
		M_Cmd_Args_Import args = new M_Cmd_Args_Import();
		args.module = mod.getID();
		args.data = kd;
		args.acl = acl(perms);
		return ((M_Cmd_Reply_Import)sw.transact(fips(new M_Command(11L,0,args),mod)).reply).key; // Import
	}

	/**
	 * The command with the FIPS certificate list (flags 4) when FIPS authorisation is loaded on the
	 * module: a strict-FIPS world makes or imports keys only with it.
	 */
	private M_Command fips(M_Command c, Module mod) throws NFException {
		c.certs = sw.getFipsCertificate(mod);
		if (c.certs != null) {
			c.flags |= 4L;
		}
		return c;
	}

	/**
	 * One permission group, without use limits, allowing the operations of perms.
	 */
	private static M_ACL acl(long perms) {
		M_Act_Details_OpPermissions details = new M_Act_Details_OpPermissions();
		details.perms = perms;
		M_Action action = new M_Action();
		action.type = 1L;
		action.details = details;
		M_PermissionGroup group = new M_PermissionGroup();
		group.limits = new M_UseLimit[0];
		group.actions = new M_Action[] {action};
		M_ACL acl = new M_ACL();
		acl.groups = new M_PermissionGroup[] {group};
		return acl;
	}
}
