/*
 * Plain in-process stand-in for the HSM: world administration on the world of WorldCommands and the cards of
 * CardCommands. Changing and checking a card's pass phrase, loading admin keys with the administrator card set's
 * logical token, recovering a card's or softcard's pass phrase with the pass-phrase recovery key P, replacing the
 * administrator card set. A loaded admin key is an HsmObject of type TYPE_ADMIN_KEY: hash = the world's "hash.<t>",
 * extra = the key (for R and P the PKCS#8 private half).
 */
package com.solrilor.nfast.hsm;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_Cmd_Args_ChangeSharePIN;
import com.solrilor.nfast.marshall.M_Cmd_Args_LoadAdminKey;
import com.solrilor.nfast.marshall.M_Cmd_Args_RecoverPIN;
import com.solrilor.nfast.marshall.M_Cmd_Args_ReplaceACS;
import com.solrilor.nfast.marshall.M_Cmd_Reply_LoadAdminKey;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ReplaceACS;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_Reply;

public class AdminCommands {
	/** HsmObject.type of a loaded admin key. */
	public static final long TYPE_ADMIN_KEY = -2L;

	/** Opens the share on the card with pp (TokenAuthFailed when wrong); with newpp, seals it again under that. */
	static void changeSharePIN(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_ChangeSharePIN a = (M_Cmd_Args_ChangeSharePIN) c.args;
		File f = CardCommands.card(hsm, a.module, a.slot, a.ic);
		Properties p = CardCommands.read(f);
		long st = CardCommands.state(hsm, p);
		if (st != CardCommands.ADMIN && st != CardCommands.OPERATOR)
			throw new HsmError(3L, "no card of this world in the slot"); // NotAvailable
		byte[] s = CardCommands.getSecret(hsm, p, a.pp);
		if (a.newpp != null) {
			CardCommands.putSecret(hsm, p, s, a.newpp);
			CardCommands.write(f, p);
		}
	}

	/** Admin key t of the world, opened with the administrator card set's token (TokenAuthFailed for another). */
	static void loadAdminKey(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_LoadAdminKey a = (M_Cmd_Args_LoadAdminKey) c.args;
		long m = CardCommands.module(hsm, a.module);
		Properties w = WorldCommands.state(hsm);
		if (w.getProperty("key." + a.token) == null)
			throw new HsmError(3L, "the world has no admin key " + a.token); // NotAvailable
		HsmObject o = new HsmObject();
		o.type = TYPE_ADMIN_KEY;
		o.extra = CardCommands.open(CardCommands.secret(hsm, a.idkt), CardCommands.unhex(w.getProperty("key." + a.token)));
		o.hash = CardCommands.hash(CardCommands.unhex(w.getProperty("hash." + a.token)));
		M_Cmd_Reply_LoadAdminKey rep = new M_Cmd_Reply_LoadAdminKey();
		rep.idka = new M_KeyID(hsm.add(o));
		r.reply = rep;
	}

	/**
	 * A new pass phrase on the card in the slot (which must be of the card set a.hash names) or, with no slot, on
	 * the softcard a.hash names: the recovery copy of its share or secret is opened with the loaded key P.
	 */
	static void recoverPIN(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_RecoverPIN a = (M_Cmd_Args_RecoverPIN) c.args;
		CardCommands.module(hsm, a.module);
		HsmObject k = hsm.get(a.idka);
		if (k.type != TYPE_ADMIN_KEY || !CardCommands.hex(k.hash.value).equals(WorldCommands.state(hsm).getProperty("hash.3")))
			throw new HsmError(5L, "not the pass-phrase recovery key"); // AccessDenied
		String id = CardCommands.hex(a.hash.value);
		File f = a.slot == null ? new File(new File(hsm.stateDir(), "softcards"), id) : CardCommands.card(hsm, a.module, a.slot, a.ic);
		Properties p = CardCommands.read(f);
		if (a.slot != null && !id.equals(p.getProperty("token")))
			throw new HsmError(6L, "the card is not from this card set"); // TokenAuthFailed
		if (p.getProperty("recovery") == null)
			throw new HsmError(5L, "the pass phrase is not recoverable");
		try {
			Cipher ci = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "SunJCE");
			ci.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new PKCS8EncodedKeySpec((byte[]) k.extra)));
			CardCommands.putSecret(hsm, p, ci.doFinal(CardCommands.unhex(p.getProperty("recovery"))), a.pp);
		} catch (BadPaddingException e) {
			throw new HsmError(6L, "the pass phrase was not sealed for this recovery key");
		} catch (GeneralSecurityException e) {
			throw new HsmError(7L, e.toString());
		}
		CardCommands.write(f, p);
	}

	/**
	 * Seals the world's admin keys under a new administrator card set token instead of the current one (a.idkt),
	 * which the world then names; its shares are written next with WriteShare.
	 */
	static void replaceACS(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_ReplaceACS a = (M_Cmd_Args_ReplaceACS) c.args;
		long m = CardCommands.module(hsm, a.module);
		byte[] old = CardCommands.secret(hsm, a.idkt);
		byte[] acs = new byte[32];
		hsm.random().nextBytes(acs);
		Properties w = WorldCommands.state(hsm);
		for (String n : w.stringPropertyNames()) {
			if (n.startsWith("key."))
				w.setProperty(n, CardCommands.hex(CardCommands.seal(acs, CardCommands.open(old, CardCommands.unhex(w.getProperty(n))))));
		}
		M_Hash h = CardCommands.hash(CardCommands.sha1(acs));
		w.setProperty("acs", CardCommands.hex(h.value));
		CardCommands.write(new File(hsm.stateDir(), "world.properties"), w);
		M_Cmd_Reply_ReplaceACS rep = new M_Cmd_Reply_ReplaceACS();
		rep.idkt = CardCommands.token(hsm, conn, m, h, acs);
		r.reply = rep;
	}
}
