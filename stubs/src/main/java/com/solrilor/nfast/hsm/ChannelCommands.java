/* Plain in-process stand-in for the HSM: cipher channels (ChannelOpen, ChannelUpdate) for the symmetric mechanisms and key wrapping, run with JDK providers and BouncyCastle. */
package com.solrilor.nfast.hsm;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Wrapper;
import org.bouncycastle.crypto.engines.AESWrapEngine;
import org.bouncycastle.crypto.engines.DESedeWrapEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_Block128;
import com.solrilor.nfast.marshall.M_Block64;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Cmd_Args_ChannelOpen;
import com.solrilor.nfast.marshall.M_Cmd_Args_ChannelUpdate;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ChannelOpen;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ChannelUpdate;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_IV;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_Mech;
import com.solrilor.nfast.marshall.M_Mech_IV_Generic128;
import com.solrilor.nfast.marshall.M_Mech_IV_Generic64;
import com.solrilor.nfast.marshall.M_Reply;

class ChannelCommands {
	private static final Provider BC = new BouncyCastleProvider();

	/** Device algorithm name, JCA cipher name, key type, whether BouncyCastle runs it. */
	private static final Object[][] ALGS = {
		{ "DES3", "DESede", 12L, false }, { "DES2", "DESede", 41L, false }, { "DES", "DES", 11L, false },
		{ "Rijndael", "AES", 30L, false }, { "Blowfish", "Blowfish", 33L, false },
		{ "CAST256", "CAST6", 32L, true }, { "CAST", "CAST5", 18L, true }, { "Serpent", "Serpent", 29L, true },
		{ "Twofish", "Twofish", 31L, true }, { "ArcFour", "RC4", 15L, true },
	};

	/** HsmObject.extra of an open channel. */
	static class State {
		Cipher cipher;
		Wrapper wrapper;
		ByteArrayOutputStream held;
		boolean encrypt;
	}

	/** Mode 1 encrypts, 2 decrypts. CBC encryption without an IV makes one and returns it. */
	static void open(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_ChannelOpen a = (M_Cmd_Args_ChannelOpen) c.args;
		if ((a.flags & 1L) == 0)
			throw new HsmError(2L, "no key given"); // InvalidParameter
		// The key's ACL is not consulted here, so any key of the right type opens a channel in
		// either mode; the device itself refuses a channel whose mode the key's ACL does not
		// permit.
		HsmObject key = hsm.get(a.key);
		if (key.data == null)
			throw new HsmError(2L, "object " + a.key + " is not a key"); // InvalidParameter
		if (a.mode != 1L && a.mode != 2L)
			throw new HsmError(2L, "channel mode " + a.mode); // InvalidParameter
		String mech = M_Mech.toString((int) a.mech);
		State s = new State();
		s.encrypt = a.mode == 1L;
		byte[] k = KeyCommands.keyBytes(key.data);
		M_Cmd_Reply_ChannelOpen rep = new M_Cmd_Reply_ChannelOpen();
		try {
			if (mech.equals("DES3wrap") || mech.equals("RijndaelWrap")) {
				check(key, mech.equals("DES3wrap") ? 12L : 30L, mech);
				s.wrapper = mech.equals("DES3wrap") ? new DESedeWrapEngine() : new AESWrapEngine();
				s.wrapper.init(s.encrypt, new ParametersWithRandom(new KeyParameter(k), hsm.random()));
				s.held = new ByteArrayOutputStream();
			} else {
				Object[] alg = null;
				for (int i = 0; i < ALGS.length && alg == null; i++)
					if (mech.startsWith((String) ALGS[i][0]))
						alg = ALGS[i];
				String rest = alg == null ? null : mech.substring(((String) alg[0]).length());
				String mode = "ArcFour".equals(mech) ? "" : "mECBpNONE".equals(rest) ? "/ECB/NoPadding"
						: "mCBCpNONE".equals(rest) ? "/CBC/NoPadding" : null;
				if (mode == null)
					throw new HsmError(2L, "unknown mechanism " + mech); // InvalidParameter
				check(key, ((Long) alg[2]).longValue(), mech);
				if (alg[0].equals("DES2")) { // two-key triple DES: K1, K2, K1
					byte[] k3 = new byte[24];
					System.arraycopy(k, 0, k3, 0, 16);
					System.arraycopy(k, 0, k3, 16, 8);
					k = k3;
				}
				String name = (String) alg[1];
				s.cipher = ((Boolean) alg[3]).booleanValue() ? Cipher.getInstance(name + mode, BC) : Cipher.getInstance(name + mode, "SunJCE");
				int m = s.encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
				byte[] iv = null;
				if ((a.flags & 2L) != 0 && a.given_iv != null) {
					Object giv = a.given_iv.iv;
					iv = giv instanceof M_Mech_IV_Generic64 ? ((M_Mech_IV_Generic64) giv).iv.value
							: ((M_Mech_IV_Generic128) giv).iv.value;
				}
				if (mode.startsWith("/CBC") && iv == null && s.encrypt) {
					iv = new byte[s.cipher.getBlockSize()];
					hsm.random().nextBytes(iv);
					rep.new_iv = new M_IV();
					rep.new_iv.mech = a.mech;
					if (iv.length == 8) {
						M_Mech_IV_Generic64 g = new M_Mech_IV_Generic64();
						g.iv = new M_Block64();
						g.iv.value = iv;
						rep.new_iv.iv = g;
					} else {
						M_Mech_IV_Generic128 g = new M_Mech_IV_Generic128();
						g.iv = new M_Block128();
						g.iv.value = iv;
						rep.new_iv.iv = g;
					}
				}
				if (mode.startsWith("/CBC"))
					s.cipher.init(m, new SecretKeySpec(k, name), new IvParameterSpec(iv), hsm.random());
				else
					s.cipher.init(m, new SecretKeySpec(k, name), hsm.random());
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new HsmError(2L, mech + ": " + e.getMessage()); // InvalidParameter
		}
		HsmObject ch = new HsmObject();
		ch.extra = s;
		rep.idch = new M_KeyID(hsm.add(ch));
		r.reply = rep;
	}

	private static void check(HsmObject key, long type, String mech) {
		if (key.type != type)
			throw new HsmError(2L, "key type " + key.type + " does not suit " + mech); // InvalidParameter
	}

	/** Flags 1 = last: finishes the operation; a wrap channel works on all its input then. */
	static void update(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_ChannelUpdate a = (M_Cmd_Args_ChannelUpdate) c.args;
		HsmObject ch = hsm.get(a.idch);
		if (!(ch.extra instanceof State))
			throw new HsmError(2L, "object " + a.idch + " is not a channel"); // InvalidParameter
		State s = (State) ch.extra;
		byte[] in = a.input == null || a.input.value == null ? new byte[0] : a.input.value;
		boolean last = (a.flags & 1L) != 0;
		byte[] out;
		try {
			if (s.wrapper != null) {
				s.held.write(in, 0, in.length);
				out = new byte[0];
				if (last) {
					byte[] all = s.held.toByteArray();
					s.held.reset();
					out = s.encrypt ? s.wrapper.wrap(all, 0, all.length) : s.wrapper.unwrap(all, 0, all.length);
				}
			} else {
				out = last ? s.cipher.doFinal(in) : s.cipher.update(in);
			}
		} catch (GeneralSecurityException e) {
			throw new HsmError(7L, e.getMessage()); // OperationFailed
		} catch (InvalidCipherTextException e) {
			throw new HsmError(7L, e.getMessage()); // OperationFailed
		} catch (IllegalArgumentException e) {
			throw new HsmError(7L, e.getMessage()); // OperationFailed
		}
		M_Cmd_Reply_ChannelUpdate rep = new M_Cmd_Reply_ChannelUpdate();
		rep.output = new M_ByteBlock(out == null ? new byte[0] : out);
		r.reply = rep;
	}
}
