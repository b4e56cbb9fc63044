/* Plain in-process stand-in for the HSM: key import, export and key information, for every key type. */
package com.solrilor.nfast.hsm;

import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_Act_Details_OpPermissions;
import com.solrilor.nfast.marshall.M_Action;
import com.solrilor.nfast.marshall.M_Cmd_Args_Export;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Cmd_Args_Import;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Export;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Import;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_ECCurve;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_KeyType_Data_DES;
import com.solrilor.nfast.marshall.M_KeyType_Data_DES2;
import com.solrilor.nfast.marshall.M_KeyType_Data_DES3;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_DSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_DSAPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_ECPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_ECPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_Random;
import com.solrilor.nfast.marshall.M_PermissionGroup;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.M_Word;

class KeyCommands {
	/** OpPermissions bit that lets Export hand the key out. */
	static final long PERM_EXPORT_AS_PLAIN = 4L;

	/** Stores the key data as given, with the OpPermissions of its ACL. */
	static void importKey(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_Import a = (M_Cmd_Args_Import) c.args;
		FipsCommands.check(hsm, c);
		if (a.data == null || a.data.data == null)
			throw new HsmError(2L, "no key data"); // InvalidParameter
		HsmObject o = new HsmObject();
		o.type = a.data.type;
		o.data = a.data;
		o.perms = perms(a);
		M_Cmd_Reply_Import rep = new M_Cmd_Reply_Import();
		rep.key = new M_KeyID(hsm.add(o));
		r.reply = rep;
	}

	/** The OR of every OpPermissions action in the ACL. */
	static long perms(M_Cmd_Args_Import a) {
		// Only the OR of the OpPermissions over all groups is kept, so a permission in any group
		// counts and the group's other actions and conditions have no effect; the device enforces
		// each permission group as a whole.
		long perms = 0;
		if (a.acl != null && a.acl.groups != null)
			for (M_PermissionGroup g : a.acl.groups)
				if (g.actions != null)
					for (M_Action act : g.actions)
						if (act.type == 1L && act.details instanceof M_Act_Details_OpPermissions)
							perms |= ((M_Act_Details_OpPermissions) act.details).perms;
		return perms;
	}

	static void export(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		HsmObject o = hsm.get(((M_Cmd_Args_Export) c.args).key);
		if (o.data == null || (o.perms & PERM_EXPORT_AS_PLAIN) == 0)
			throw new HsmError(5L, "key may not be exported"); // AccessDenied
		M_Cmd_Reply_Export rep = new M_Cmd_Reply_Export();
		rep.data = o.data;
		r.reply = rep;
	}

	static void getKeyInfoEx(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		HsmObject o = hsm.get(((M_Cmd_Args_GetKeyInfoEx) c.args).key);
		if (o.data == null)
			throw new HsmError(2L, "object " + o.type + " is not a key"); // InvalidParameter
		M_Cmd_Reply_GetKeyInfoEx rep = new M_Cmd_Reply_GetKeyInfoEx();
		rep.type = o.type;
		rep.length = new M_Word(bits(o.data));
		r.reply = rep;
	}

	/** Key length in bits: RSA modulus, DSA/DH p, EC field, symmetric key. */
	static long bits(M_KeyData kd) {
		Object d = kd.data;
		if (d instanceof M_KeyType_Data_RSAPublic)
			return ((M_KeyType_Data_RSAPublic) d).n.value.bitLength();
		if (d instanceof M_KeyType_Data_RSAPrivate) {
			M_KeyType_Data_RSAPrivate k = (M_KeyType_Data_RSAPrivate) d;
			return k.p.value.multiply(k.q.value).bitLength();
		}
		if (d instanceof M_KeyType_Data_DSAPublic)
			return ((M_KeyType_Data_DSAPublic) d).dlg.p.value.bitLength();
		if (d instanceof M_KeyType_Data_DSAPrivate)
			return ((M_KeyType_Data_DSAPrivate) d).dlg.p.value.bitLength();
		if (d instanceof M_KeyType_Data_DHPublic)
			return ((M_KeyType_Data_DHPublic) d).dlg.p.value.bitLength();
		if (d instanceof M_KeyType_Data_DHPrivate)
			return ((M_KeyType_Data_DHPrivate) d).dlg.p.value.bitLength();
		if (d instanceof M_KeyType_Data_ECPublic)
			return fieldBits(((M_KeyType_Data_ECPublic) d).curve);
		if (d instanceof M_KeyType_Data_ECPrivate)
			return fieldBits(((M_KeyType_Data_ECPrivate) d).curve);
		return 8L * keyBytes(kd).length;
	}

	/** The raw bytes of a symmetric or HMAC key. */
	static byte[] keyBytes(M_KeyData kd) {
		Object d = kd.data;
		if (d instanceof M_KeyType_Data_Random)
			return ((M_KeyType_Data_Random) d).k.value;
		if (d instanceof M_KeyType_Data_DES)
			return ((M_KeyType_Data_DES) d).k.value;
		if (d instanceof M_KeyType_Data_DES2)
			return ((M_KeyType_Data_DES2) d).k.value;
		if (d instanceof M_KeyType_Data_DES3)
			return ((M_KeyType_Data_DES3) d).k.value;
		throw new HsmError(2L, "not a symmetric key: type " + kd.type); // InvalidParameter
	}

	static long fieldBits(M_ECCurve curve) {
		org.bouncycastle.asn1.x9.X9ECParameters p = org.bouncycastle.asn1.x9.ECNamedCurveTable.getByName(curve.name);
		if (p == null)
			throw new HsmError(2L, "unknown curve " + curve.name); // InvalidParameter
		return p.getCurve().getFieldSize();
	}
}
