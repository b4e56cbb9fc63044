/*
 * Plain in-process stand-in for the HSM: the security world on the modules. Its module key M is the world key
 * (<statedir>/world-key, Hsm.worldKey); the rest of the world is <statedir>/world.properties: "flags" (the
 * NFKM_InitWorldParams_f word it was made with), "acs" (hex ident of the administrator card set's logical token),
 * "key.<t>" (admin key t, an NFKM_AdminToken code, sealed with CardCommands.seal under the administrator card set's
 * token secret), "hash.<t>" (hex SHA-1 of that key) and "pub.<t>" (X.509 public half of the RSA keys R (2, key
 * recovery) and P (3, pass-phrase recovery); their sealed private halves are PKCS#8), "fips" (the FIPS authorisation
 * key 6 sealed under the world key, see FipsCommands). M is 32 random bytes (AES-256),
 * the other symmetric admin keys too.
 */
package com.solrilor.nfast.hsm;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_Cmd_Args_EraseWorld;
import com.solrilor.nfast.marshall.M_Cmd_Args_InitWorld;
import com.solrilor.nfast.marshall.M_Cmd_Reply_InitWorld;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_Reply;

public class WorldCommands {
	/** The world's state (empty while there is no world). */
	public static Properties state(Hsm hsm) {
		return CardCommands.read(new File(hsm.stateDir(), "world.properties"));
	}

	/** The public half of RSA admin key t, or null when the world has none. */
	public static PublicKey publicKey(Hsm hsm, int t) {
		String s = state(hsm).getProperty("pub." + t);
		try {
			return s == null ? null : KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new X509EncodedKeySpec(CardCommands.unhex(s)));
		} catch (GeneralSecurityException e) {
			throw new HsmError(7L, e.toString());
		}
	}

	/**
	 * Makes a new world (replacing any world there was): the world key, the admin keys asked for and the
	 * administrator card set's token, whose shares InitSW then writes with WriteShare.
	 */
	static void initWorld(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_InitWorld a = (M_Cmd_Args_InitWorld) c.args;
		long m = CardCommands.module(hsm, a.module);
		byte[] km = new byte[32];
		byte[] acs = new byte[32];
		hsm.random().nextBytes(km);
		hsm.random().nextBytes(acs);
		Properties p = new Properties();
		p.setProperty("flags", Long.toString(a.flags));
		M_Cmd_Reply_InitWorld rep = new M_Cmd_Reply_InitWorld();
		rep.hashes = new M_Hash[a.tokens.length];
		try {
			for (int i = 0; i < a.tokens.length; i++) {
				int t = (int) a.tokens[i];
				byte[] key = new byte[32];
				if (t == 1) {
					key = km;
				} else if (t == 2 || t == 3) {
					KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
					g.initialize(2048, hsm.random());
					KeyPair kp = g.generateKeyPair();
					key = kp.getPrivate().getEncoded();
					p.setProperty("pub." + t, CardCommands.hex(kp.getPublic().getEncoded()));
				} else {
					hsm.random().nextBytes(key);
				}
				rep.hashes[i] = CardCommands.hash(CardCommands.sha1(key));
				p.setProperty("key." + t, CardCommands.hex(CardCommands.seal(acs, key)));
				p.setProperty("hash." + t, CardCommands.hex(rep.hashes[i].value));
				if (t == 6)
					p.setProperty("fips", CardCommands.hex(CardCommands.seal(km, key)));
			}
		} catch (GeneralSecurityException x) {
			throw new HsmError(7L, x.toString());
		}
		rep.hash = CardCommands.hash(CardCommands.sha1(acs));
		p.setProperty("acs", CardCommands.hex(rep.hash.value));
		hsm.setWorldKey(km);
		CardCommands.write(new File(hsm.stateDir(), "world.properties"), p);
		rep.idkt = CardCommands.token(hsm, conn, m, rep.hash, acs);
		r.reply = rep;
	}

	/** Removes the world from the modules; its cards then belong to another world. */
	static void eraseWorld(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		CardCommands.module(hsm, ((M_Cmd_Args_EraseWorld) c.args).module);
		hsm.setWorldKey(null);
		new File(hsm.stateDir(), "world.properties").delete();
	}
}
