/*
 * Plain in-process stand-in for the HSM: FIPS 140 authorisation in a world made with strict FIPS 140 (bit 1 of the
 * "flags" of WorldCommands' world). An administrator or operator card of the world in a slot, read with its pass
 * phrase, loads the world's FIPS authorisation key KFIPS (admin key 6, which the world also keeps sealed under the
 * world key as "fips", so that an operator card can load it too): an HsmObject of type AdminCommands.TYPE_ADMIN_KEY
 * whose hash is the world's "hash.6". The world's delegation certificate (algorithm tag 150, the only one) is an
 * M_Certificate of type 2 whose keyhash is KFIPS's hash and whose body is an M_ByteBlock: HMAC-SHA256 of that hash
 * under the world key. In such a world, Import, GenerateKey, GenerateKeyPair and MakeBlob need a certificate list
 * (command flags 4) whose first certificate (type 1, SigningKey) signs with a loaded FIPS authorisation key and whose
 * second is the delegation certificate; without it they are refused with AccessDenied.
 */
package com.solrilor.nfast.hsm;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_CertType_CertBody_SigningKey;
import com.solrilor.nfast.marshall.M_Certificate;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetDelegationCert;
import com.solrilor.nfast.marshall.M_Cmd_Args_LoadFipsAuth;
import com.solrilor.nfast.marshall.M_Cmd_Args_LoadLogicalToken;
import com.solrilor.nfast.marshall.M_Cmd_Args_ReadShare;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetDelegationCert;
import com.solrilor.nfast.marshall.M_Cmd_Reply_LoadFipsAuth;
import com.solrilor.nfast.marshall.M_Cmd_Reply_LoadLogicalToken;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_Reply;

class FipsCommands {
	/**
	 * LoadFipsAuth (180): the logical token of the card in the slot with the card's share read into it (ReadShare
	 * checks that it is a card of this world and its pass phrase), then KFIPS.
	 */
	static void loadFipsAuth(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_LoadFipsAuth a = (M_Cmd_Args_LoadFipsAuth) c.args;
		Properties w = WorldCommands.state(hsm);
		if (w.getProperty("fips") == null)
			throw new HsmError(3L, "the world has no FIPS authorisation key"); // NotAvailable
		Properties card = CardCommands.read(CardCommands.card(hsm, a.module, a.slot, a.ic));
		M_Cmd_Args_LoadLogicalToken la = new M_Cmd_Args_LoadLogicalToken();
		la.module = a.module;
		la.hash = CardCommands.hash(CardCommands.unhex(card.getProperty("token", "")));
		M_Reply lr = new M_Reply();
		CardCommands.loadLogicalToken(hsm, conn, new M_Command(144L, 0, la), lr); // LoadLogicalToken
		M_Cmd_Args_ReadShare ra = new M_Cmd_Args_ReadShare();
		ra.idkt = ((M_Cmd_Reply_LoadLogicalToken) lr.reply).idkt;
		ra.module = a.module;
		ra.slot = a.slot;
		ra.ic = a.ic;
		ra.pp = a.pp;
		try {
			CardCommands.readShare(hsm, conn, new M_Command(145L, 0, ra), new M_Reply()); // ReadShare
		} catch (HsmError e) {
			hsm.remove(ra.idkt.value);
			throw e;
		}
		HsmObject o = new HsmObject();
		o.type = AdminCommands.TYPE_ADMIN_KEY;
		o.extra = CardCommands.open(hsm.worldKey(), CardCommands.unhex(w.getProperty("fips")));
		o.hash = CardCommands.hash(CardCommands.unhex(w.getProperty("hash.6")));
		M_Cmd_Reply_LoadFipsAuth rep = new M_Cmd_Reply_LoadFipsAuth();
		rep.idka = new M_KeyID(hsm.add(o));
		rep.idkt = ra.idkt;
		r.reply = rep;
	}

	/** GetDelegationCert (181). */
	static void getDelegationCert(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_GetDelegationCert a = (M_Cmd_Args_GetDelegationCert) c.args;
		CardCommands.module(hsm, a.module);
		if (a.algtag != 150L)
			throw new HsmError(2L, "no delegation certificate for algorithm tag " + a.algtag); // InvalidParameter
		M_Cmd_Reply_GetDelegationCert rep = new M_Cmd_Reply_GetDelegationCert();
		rep.cert = delegation(hsm, WorldCommands.state(hsm));
		r.reply = rep;
	}

	/** The world's delegation certificate; NotAvailable in a world without KFIPS. */
	private static M_Certificate delegation(Hsm hsm, Properties w) {
		String h = w.getProperty("hash.6");
		if (h == null)
			throw new HsmError(3L, "the world has no FIPS authorisation key"); // NotAvailable
		M_Certificate cert = new M_Certificate();
		cert.type = 2L;
		cert.keyhash = CardCommands.hash(CardCommands.unhex(h));
		try {
			Mac mac = Mac.getInstance("HmacSHA256", "SunJCE");
			mac.init(new SecretKeySpec(hsm.worldKey(), "HmacSHA256"));
			cert.body = new M_ByteBlock(mac.doFinal(cert.keyhash.value));
		} catch (GeneralSecurityException e) {
			throw new HsmError(7L, e.toString()); // OperationFailed
		}
		return cert;
	}

	/** Key creation or import: in a strict-FIPS world, AccessDenied unless c carries the certificate list. */
	static void check(Hsm hsm, M_Command c) {
		Properties w = WorldCommands.state(hsm);
		if ((Long.parseLong(w.getProperty("flags", "0")) & 1L) == 0)
			return;
		M_Certificate[] cs = (c.flags & 4L) != 0 && c.certs != null ? c.certs.certs : null;
		boolean ok = cs != null && cs.length >= 2 && cs[0] != null && cs[1] != null && cs[0].type == 1L
			&& cs[0].body instanceof M_CertType_CertBody_SigningKey && cs[1].type == 2L && cs[1].body instanceof M_ByteBlock;
		if (ok) {
			M_Certificate d = delegation(hsm, w);
			M_KeyID id = ((M_CertType_CertBody_SigningKey) cs[0].body).key;
			HsmObject k = id == null ? null : hsm.get(id.value);
			ok = k != null && k.type == AdminCommands.TYPE_ADMIN_KEY && d.keyhash.equals(k.hash) && d.keyhash.equals(cs[0].keyhash)
				&& d.keyhash.equals(cs[1].keyhash) && Arrays.equals(((M_ByteBlock) d.body).value, ((M_ByteBlock) cs[1].body).value);
		}
		if (!ok)
			throw new HsmError(5L, "strict FIPS 140: creating a key needs FIPS authorisation"); // AccessDenied
	}
}
