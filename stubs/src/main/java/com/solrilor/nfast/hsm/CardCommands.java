/*
 * Plain in-process stand-in for the HSM: smart cards in module slots, shares of logical tokens on them, softcards.
 * A card is the file <statedir>/cards/<name> (java.util.Properties); "module.<n>.slot.<i>" in hsm.properties names the
 * card in that slot and is read from the file at each use, so editing it puts a card in or takes it out.
 * A missing or empty card file is an unformatted card; one without "token" a blank card. A card holding a share has
 * "world" (hex hash of the world key it was written under), "kind" (admin or operator), "token" (hex ident of the
 * logical token), "name", "k", "n", "share" (1..n), "flags" (NFKM_Card_flags: 1 recoverable pass phrase),
 * "passphrase" (true/false), "data" (the share sealed under the world key and the pass phrase) and, when the flags
 * allow it and the world has the pass-phrase recovery key P, "recovery" (the share encrypted to P's public half).
 * A softcard is <statedir>/softcards/<hex ident> with "name", "flags", "passphrase", "data", "recovery" the same way.
 * A logical token is an HsmObject of type Hsm.TYPE_LOGICAL_TOKEN: hash = its ident (SHA-1 of its 32-byte secret),
 * extra = the secret, null while shares are still being read. A share is x (1..n) then 32 bytes: Shamir's scheme over
 * GF(256), the coefficients of degree 1..k-1 derived from the secret (HMAC), so any k shares rebuild it, fewer do not.
 */
package com.solrilor.nfast.hsm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.solrilor.jutils.HexFunctions;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_Cmd_Args_EraseCard;
import com.solrilor.nfast.marshall.M_Cmd_Args_GenerateLogicalToken;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetCardInfo;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetLogicalTokenInfo;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetSlotList;
import com.solrilor.nfast.marshall.M_Cmd_Args_LoadLogicalToken;
import com.solrilor.nfast.marshall.M_Cmd_Args_LoadSoftCard;
import com.solrilor.nfast.marshall.M_Cmd_Args_ReadShare;
import com.solrilor.nfast.marshall.M_Cmd_Args_WriteShare;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GenerateLogicalToken;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetCardInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetLogicalTokenInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetSlotList;
import com.solrilor.nfast.marshall.M_Cmd_Reply_LoadLogicalToken;
import com.solrilor.nfast.marshall.M_Cmd_Reply_LoadSoftCard;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ReadShare;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.M_SlotListData;
import com.solrilor.nfast.marshall.M_SlotTokenInfo;
import com.solrilor.nfast.marshall.M_Word;

public class CardCommands {
	/** Slot states (NFKM_SlotInfo.slotstate numbers). */
	public static final long NONE = 2L, BLANK = 3L, ADMIN = 4L, OPERATOR = 5L, OTHER_WORLD = 6L, READ_ERROR = 7L, UNFORMATTED = 9L;

	// Last card seen in each slot and the slot's insertion count.
	private static final Map<String, String> seen = new HashMap<String, String>();
	private static final Map<String, Long> ics = new HashMap<String, Long>();
	// Shares read so far into a logical token, by object id.
	private static final Map<Long, List<byte[]>> partial = new HashMap<Long, List<byte[]>>();

	/** Puts the named card into the slot ("" takes the card out), as a user editing hsm.properties would. */
	public static void insert(long module, long slot, String card) {
		Hsm.get().settings().setProperty("module." + module + ".slot." + slot, card);
		Hsm.get().saveSettings();
	}

	/** The name of the card in the slot, "" for none; a new name counts as an insertion. */
	static synchronized String slotCard(Hsm hsm, long m, long s) {
		if (s < 0 || s >= Long.parseLong(hsm.moduleSetting(m, "slots")))
			throw new HsmError(2L, "no slot " + s); // InvalidParameter
		String key = "module." + m + ".slot." + s;
		Properties p = read(new File(hsm.stateDir(), "hsm.properties"));
		String name = p.getProperty(key, hsm.settings().getProperty(key, "")).trim();
		hsm.settings().setProperty(key, name);
		if (!name.equals(seen.get(key))) {
			seen.put(key, name);
			ics.put(key, Long.valueOf(ic(m, s) + 1));
		}
		return name;
	}

	static synchronized long ic(long m, long s) {
		Long n = ics.get("module." + m + ".slot." + s);
		return n == null ? 0 : n.longValue();
	}

	/** The card file in the slot; NotAvailable without a card, InvalidParameter when the card changed since ic. */
	public static File card(Hsm hsm, M_ModuleID module, M_SlotID slot, M_Word ic) {
		long m = module(hsm, module);
		String name = slotCard(hsm, m, slot.value);
		if (name.length() == 0)
			throw new HsmError(3L, "no card in slot " + slot.value); // NotAvailable
		if (ic != null && ic.value != ic(m, slot.value))
			throw new HsmError(2L, "the card in slot " + slot.value + " has changed");
		return new File(new File(hsm.stateDir(), "cards"), name);
	}

	/** The module number m names; InvalidParameter for none. */
	static long module(Hsm hsm, M_ModuleID m) {
		if (m == null || m.value < 1 || m.value > hsm.moduleCount())
			throw new HsmError(2L, "no module " + m);
		return m.value;
	}

	/** The properties in f (empty if f is missing). */
	public static Properties read(File f) {
		Properties p = new Properties();
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (IOException e) {
				throw new HsmError(7L, "cannot read " + f + ": " + e); // OperationFailed
			}
		}
		return p;
	}

	public static void write(File f, Properties p) {
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, "HSM stand-in");
		} catch (IOException e) {
			throw new HsmError(7L, "cannot write " + f + ": " + e);
		}
	}

	/** The slot state of the card (a card file's properties). */
	public static long state(Hsm hsm, Properties card) {
		if (card.isEmpty())
			return UNFORMATTED;
		if (card.getProperty("token") == null)
			return BLANK;
		byte[] km = hsm.worldKey();
		if (km == null || !hex(sha1(km)).equals(card.getProperty("world")))
			return OTHER_WORLD;
		return "admin".equals(card.getProperty("kind")) ? ADMIN : OPERATOR;
	}

	/** Seals secret into p under the world key and pass phrase, with a recovery copy when the flags allow it. */
	public static void putSecret(Hsm hsm, Properties p, byte[] secret, String pp) {
		p.setProperty("passphrase", Boolean.toString(pp.length() > 0));
		p.setProperty("data", hex(seal(ppKey(hsm, pp), secret)));
		PublicKey rk = WorldCommands.publicKey(hsm, 3); // P, the pass-phrase recovery key
		p.remove("recovery");
		if (rk != null && (Long.parseLong(p.getProperty("flags", "0")) & 1L) != 0) {
			try {
				Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "SunJCE");
				c.init(Cipher.ENCRYPT_MODE, rk);
				p.setProperty("recovery", hex(c.doFinal(secret)));
			} catch (GeneralSecurityException e) {
				throw new HsmError(7L, e.toString());
			}
		}
	}

	/** The secret sealed in p; TokenAuthFailed for a wrong pass phrase. */
	public static byte[] getSecret(Hsm hsm, Properties p, String pp) {
		return open(ppKey(hsm, pp), unhex(p.getProperty("data")));
	}

	static byte[] ppKey(Hsm hsm, String pp) {
		byte[] km = worldKey(hsm);
		byte[] b = pp.getBytes(StandardCharsets.UTF_8);
		byte[] k = Arrays.copyOf(km, km.length + b.length);
		System.arraycopy(b, 0, k, km.length, b.length);
		return k;
	}

	/** The world key; NotAvailable while there is no world. */
	static byte[] worldKey(Hsm hsm) {
		byte[] km = hsm.worldKey();
		if (km == null)
			throw new HsmError(3L, "no security world"); // NotAvailable
		return km;
	}

	/** AES-GCM under SHA-256(key): IV then ciphertext. */
	public static byte[] seal(byte[] key, byte[] plain) {
		byte[] iv = new byte[12];
		Hsm.get().random().nextBytes(iv);
		byte[] ct = gcm(Cipher.ENCRYPT_MODE, key, iv, plain);
		byte[] out = Arrays.copyOf(iv, 12 + ct.length);
		System.arraycopy(ct, 0, out, 12, ct.length);
		return out;
	}

	/** Opens what seal made; TokenAuthFailed when key is not the one it was sealed under. */
	public static byte[] open(byte[] key, byte[] sealed) {
		return gcm(Cipher.DECRYPT_MODE, key, Arrays.copyOf(sealed, 12), Arrays.copyOfRange(sealed, 12, sealed.length));
	}

	private static byte[] gcm(int mode, byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
			c.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256", "SUN").digest(key), "AES"), new GCMParameterSpec(128, iv));
			return c.doFinal(data);
		} catch (AEADBadTagException e) {
			throw new HsmError(6L, "wrong pass phrase or token"); // TokenAuthFailed
		} catch (GeneralSecurityException e) {
			throw new HsmError(7L, e.toString());
		}
	}

	/** Share x (1..255) of secret for a k-of-n split: x then the polynomial's value at x, byte by byte. */
	public static byte[] share(byte[] secret, int k, int x) {
		byte[][] c = new byte[k][];
		c[0] = secret;
		try {
			Mac mac = Mac.getInstance("HmacSHA256", "SunJCE");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			for (int j = 1; j < k; j++)
				c[j] = mac.doFinal(new byte[] { (byte) j });
		} catch (GeneralSecurityException e) {
			throw new HsmError(7L, e.toString());
		}
		byte[] s = new byte[secret.length + 1];
		s[0] = (byte) x;
		for (int b = 0; b < secret.length; b++) {
			int y = 0;
			for (int j = k - 1; j >= 0; j--)
				y = mul(y, x) ^ (c[j][b] & 0xff);
			s[b + 1] = (byte) y;
		}
		return s;
	}

	/** The secret the shares (with distinct x) rebuild, by Lagrange interpolation at 0. */
	public static byte[] combine(List<byte[]> shares) {
		byte[] out = new byte[shares.get(0).length - 1];
		for (int i = 0; i < shares.size(); i++) {
			int xi = shares.get(i)[0] & 0xff, l = 1;
			for (int m = 0; m < shares.size(); m++) {
				int xm = shares.get(m)[0] & 0xff;
				if (m != i)
					l = mul(l, mul(xm, inv(xm ^ xi)));
			}
			for (int b = 0; b < out.length; b++)
				out[b] ^= mul(shares.get(i)[b + 1] & 0xff, l);
		}
		return out;
	}

	private static int mul(int a, int b) {
		int p = 0;
		for (; b != 0; b >>= 1) {
			if ((b & 1) != 0)
				p ^= a;
			a = (a << 1) ^ ((a & 0x80) != 0 ? 0x11b : 0);
		}
		return p;
	}

	private static int inv(int a) {
		int r = 1;
		for (int i = 0; i < 254; i++)
			r = mul(r, a);
		return r;
	}

	public static byte[] sha1(byte[] b) {
		try {
			return MessageDigest.getInstance("SHA-1", "SUN").digest(b);
		} catch (GeneralSecurityException e) {
			throw new HsmError(7L, e.toString());
		}
	}

	public static M_Hash hash(byte[] b) {
		M_Hash h = new M_Hash();
		h.value = b;
		return h;
	}

	public static String hex(byte[] b) {
		return HexFunctions.byte2hex(b);
	}

	public static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** A new logical token object on the module holding secret (null: shares still to be read). */
	static M_KeyID token(Hsm hsm, NFConnection conn, long module, M_Hash hash, byte[] secret) {
		HsmObject o = new HsmObject();
		o.type = Hsm.TYPE_LOGICAL_TOKEN;
		o.hash = hash;
		o.extra = secret;
		return new M_KeyID(hsm.add(o));
	}

	/** The logical token k names; InvalidHandle for anything else. */
	static HsmObject token(Hsm hsm, M_KeyID k) {
		HsmObject o = hsm.get(k);
		if (o.type != Hsm.TYPE_LOGICAL_TOKEN)
			throw new HsmError(4L, "not a logical token: " + k);
		return o;
	}

	/** The secret of a complete logical token. */
	static byte[] secret(Hsm hsm, M_KeyID idkt) {
		byte[] s = (byte[]) token(hsm, idkt).extra;
		if (s == null)
			throw new HsmError(2L, "token is not complete"); // InvalidParameter
		return s;
	}

	static void getSlotList(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		long m = module(hsm, ((M_Cmd_Args_GetSlotList) c.args).module);
		M_Cmd_Reply_GetSlotList rep = new M_Cmd_Reply_GetSlotList();
		rep.slots = new M_SlotListData[Integer.parseInt(hsm.moduleSetting(m, "slots"))];
		for (int i = 0; i < rep.slots.length; i++) {
			slotCard(hsm, m, i);
			rep.slots[i] = new M_SlotListData();
			rep.slots[i].token = new M_SlotTokenInfo();
			rep.slots[i].token.slot = new M_SlotID(i);
			rep.slots[i].token.ic = new M_Word(ic(m, i));
		}
		r.reply = rep;
	}

	static void getCardInfo(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_GetCardInfo a = (M_Cmd_Args_GetCardInfo) c.args;
		long m = module(hsm, a.module);
		String name = slotCard(hsm, m, a.slot.value);
		M_Cmd_Reply_GetCardInfo rep = new M_Cmd_Reply_GetCardInfo();
		rep.ic = new M_Word(ic(m, a.slot.value));
		rep.state = NONE;
		if (name.length() > 0) {
			Properties p = null;
			try {
				p = read(new File(new File(hsm.stateDir(), "cards"), name));
			} catch (HsmError x) {
				rep.state = READ_ERROR; // a card that cannot be read, e.g. a folder in place of its file
			}
			if (p != null)
				rep.state = state(hsm, p);
			if (p != null && p.getProperty("token") != null) {
				rep.hash = hash(unhex(p.getProperty("token")));
				rep.shareno = Long.parseLong(p.getProperty("share"));
				rep.k = Long.parseLong(p.getProperty("k"));
				rep.n = Long.parseLong(p.getProperty("n"));
				rep.flags = Long.parseLong(p.getProperty("flags"));
				rep.passphrase = Boolean.parseBoolean(p.getProperty("passphrase"));
			}
		}
		r.reply = rep;
	}

	/** A new random logical token (for a new card set). */
	static void generateLogicalToken(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		long m = module(hsm, ((M_Cmd_Args_GenerateLogicalToken) c.args).module);
		worldKey(hsm); // needs a world
		byte[] secret = new byte[32];
		hsm.random().nextBytes(secret);
		M_Cmd_Reply_GenerateLogicalToken rep = new M_Cmd_Reply_GenerateLogicalToken();
		rep.hash = hash(sha1(secret));
		rep.idkt = token(hsm, conn, m, rep.hash, secret);
		r.reply = rep;
	}

	/** Writes a share of a complete token on a blank, unformatted or foreign card; cards of this world are refused. */
	static void writeShare(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_WriteShare a = (M_Cmd_Args_WriteShare) c.args;
		HsmObject t = token(hsm, a.idkt);
		byte[] secret = secret(hsm, a.idkt);
		File f = card(hsm, a.module, a.slot, a.ic);
		Properties p = read(f);
		long st = state(hsm, p);
		if (st == ADMIN || st == OPERATOR)
			throw new HsmError(5L, "the card belongs to this world: erase it first"); // AccessDenied
		p.clear();
		p.setProperty("world", hex(sha1(hsm.worldKey())));
		p.setProperty("kind", hex(t.hash.value).equals(WorldCommands.state(hsm).getProperty("acs")) ? "admin" : "operator");
		p.setProperty("token", hex(t.hash.value));
		p.setProperty("name", a.name == null ? "" : a.name);
		p.setProperty("k", Long.toString(a.k));
		p.setProperty("n", Long.toString(a.n));
		p.setProperty("share", Long.toString(a.shareno));
		p.setProperty("flags", Long.toString(a.flags));
		putSecret(hsm, p, share(secret, (int) a.k, (int) a.shareno), a.pp);
		write(f, p);
	}

	/** An empty token that ReadShare fills with shares of the token with this ident. */
	static void loadLogicalToken(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_LoadLogicalToken a = (M_Cmd_Args_LoadLogicalToken) c.args;
		M_Cmd_Reply_LoadLogicalToken rep = new M_Cmd_Reply_LoadLogicalToken();
		rep.idkt = token(hsm, conn, module(hsm, a.module), a.hash, null);
		synchronized (partial) {
			partial.put(Long.valueOf(rep.idkt.value), new ArrayList<byte[]>());
		}
		r.reply = rep;
	}

	/** Reads the share on the card in the slot into the token; with the card's k shares the token is complete. */
	static void readShare(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_ReadShare a = (M_Cmd_Args_ReadShare) c.args;
		HsmObject t = token(hsm, a.idkt);
		List<byte[]> got;
		synchronized (partial) {
			got = partial.get(Long.valueOf(a.idkt.value));
		}
		if (t.extra != null || got == null)
			throw new HsmError(2L, "token is not reading shares");
		Properties p = read(card(hsm, a.module, a.slot, a.ic));
		long st = state(hsm, p);
		if (st != ADMIN && st != OPERATOR)
			throw new HsmError(3L, "no card of this world in the slot");
		if (!hex(t.hash.value).equals(p.getProperty("token")))
			throw new HsmError(6L, "the card is not from this card set");
		byte[] s = getSecret(hsm, p, a.pp);
		for (int i = 0; i < got.size(); i++) {
			if (got.get(i)[0] == s[0])
				throw new HsmError(2L, "this card's share has already been read");
		}
		got.add(s);
		int k = Integer.parseInt(p.getProperty("k"));
		if (got.size() >= k) {
			byte[] secret = combine(got);
			if (!Arrays.equals(sha1(secret), t.hash.value))
				throw new HsmError(6L, "the shares do not rebuild the token");
			t.extra = secret;
			synchronized (partial) {
				partial.remove(Long.valueOf(a.idkt.value));
			}
		}
		M_Cmd_Reply_ReadShare rep = new M_Cmd_Reply_ReadShare();
		rep.needed = Math.max(0, k - got.size());
		r.reply = rep;
	}

	/** Makes the card in the slot a blank card. */
	static void eraseCard(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_EraseCard a = (M_Cmd_Args_EraseCard) c.args;
		Properties p = new Properties();
		p.setProperty("formatted", "true");
		write(card(hsm, a.module, a.slot, a.ic), p);
	}

	/** The softcard's logical token, opened with its pass phrase. */
	static void loadSoftCard(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_LoadSoftCard a = (M_Cmd_Args_LoadSoftCard) c.args;
		long m = module(hsm, a.module);
		Properties p = read(new File(new File(hsm.stateDir(), "softcards"), hex(a.hash.value)));
		if (p.isEmpty())
			throw new HsmError(2L, "no softcard " + hex(a.hash.value));
		byte[] secret = getSecret(hsm, p, a.pp);
		M_Cmd_Reply_LoadSoftCard rep = new M_Cmd_Reply_LoadSoftCard();
		rep.idkt = token(hsm, conn, m, a.hash, secret);
		r.reply = rep;
	}

	/** State 1 for a complete token, 0 while shares are still being read. */
	static void getLogicalTokenInfo(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		HsmObject t = token(hsm, ((M_Cmd_Args_GetLogicalTokenInfo) c.args).idkt);
		M_Cmd_Reply_GetLogicalTokenInfo rep = new M_Cmd_Reply_GetLogicalTokenInfo();
		rep.state = t.extra != null ? 1L : 0L;
		r.reply = rep;
	}
}
