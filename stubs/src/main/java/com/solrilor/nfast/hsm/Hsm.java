/* Plain in-process stand-in for the HSM (module, hardserver, cards): its device state and the command dispatch. */
package com.solrilor.nfast.hsm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_Reply;

public final class Hsm {
	/** HsmObject.type of a logical token: extra holds its secret, hash the card set or softcard hash. */
	public static final long TYPE_LOGICAL_TOKEN = -1L;

	private static Hsm instance;

	private final File dir;
	private final Properties settings = new Properties();
	/**
	 * Objects belong to no connection here: any connection can use or destroy any id, and they
	 * stay until reset(). The device instead ties each object to the connection that made it and
	 * frees those objects when that connection closes.
	 */
	private final Map<Long, HsmObject> objects = new HashMap<Long, HsmObject>();
	private final SecureRandom random = new SecureRandom();
	private long nextId = 1;
	private long nextClient = 1;

	public static synchronized Hsm get() {
		if (instance == null)
			instance = new Hsm();
		return instance;
	}

	/** Drops the objects; the next get() reads the settings again. */
	public static synchronized void reset() {
		instance = null;
	}

	private Hsm() {
		dir = new File(System.getProperty("com.solrilor.hsm.statedir", "hsm-state"));
		File f = new File(dir, "hsm.properties");
		if (f.exists()) {
			try {
				InputStream in = new FileInputStream(f);
				try {
					settings.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("cannot read " + f + ": " + e, e);
			}
		} else {
			// Without hsm.properties this writes one module with two empty slots and a fixed
			// serial number, firmware and feature word, whereas a device reports those of its own
			// hardware.
			settings.setProperty("modules", "1");
			settings.setProperty("module.1.esn", "5C3A-28B7-90D1");
			settings.setProperty("module.1.firmware", "2.33.60");
			settings.setProperty("module.1.features", "0x200");
			settings.setProperty("module.1.released", "true");
			settings.setProperty("module.1.slots", "2");
			settings.setProperty("module.1.slot.0", "");
			settings.setProperty("module.1.slot.1", "");
			saveSettings();
		}
	}

	public File stateDir() {
		return dir;
	}

	public Properties settings() {
		return settings;
	}

	public void saveSettings() {
		File f = new File(dir, "hsm.properties");
		try {
			dir.mkdirs();
			OutputStream out = new FileOutputStream(f);
			try {
				settings.store(out, "HSM stand-in device state");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + f + ": " + e, e);
		}
	}

	public int moduleCount() {
		return Integer.parseInt(settings.getProperty("modules", "0").trim());
	}

	/** module.<module>.<name>, trimmed, or null. */
	public String moduleSetting(long module, String name) {
		String s = settings.getProperty("module." + module + "." + name);
		return s == null ? null : s.trim();
	}

	/** The world key (<statedir>/world-key), or null while there is no world. */
	public byte[] worldKey() {
		File f = new File(dir, "world-key");
		try {
			return f.exists() ? java.nio.file.Files.readAllBytes(f.toPath()) : null;
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + f + ": " + e, e);
		}
	}

	/** Writes the world key; null erases it. */
	public void setWorldKey(byte[] key) {
		File f = new File(dir, "world-key");
		try {
			dir.mkdirs();
			if (key == null)
				f.delete();
			else
				java.nio.file.Files.write(f.toPath(), key);
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + f + ": " + e, e);
		}
	}

	public SecureRandom random() {
		return random;
	}

	public synchronized M_ClientID newClient() {
		M_ClientID c = new M_ClientID();
		c.value = nextClient++;
		return c;
	}

	/** Puts o in the object table; returns its id. */
	public synchronized long add(HsmObject o) {
		long id = nextId++;
		objects.put(Long.valueOf(id), o);
		return id;
	}

	public synchronized HsmObject get(long id) {
		return objects.get(Long.valueOf(id));
	}

	/** The object k names; InvalidHandle if there is none. */
	public synchronized HsmObject get(M_KeyID k) {
		HsmObject o = k == null ? null : get(k.value);
		if (o == null)
			throw new HsmError(4L, "no object " + k); // InvalidHandle
		return o;
	}

	public synchronized HsmObject remove(long id) {
		return objects.remove(Long.valueOf(id));
	}

	public synchronized M_Reply transact(NFConnection conn, M_Command c) {
		M_Reply r = new M_Reply();
		r.cmd = c.cmd;
		try {
			switch ((int) c.cmd) {
			case 14: ModuleCommands.destroy(this, conn, c, r); break; // Destroy
			case 11: KeyCommands.importKey(this, conn, c, r); break; // Import
			case 18: KeyCommands.export(this, conn, c, r); break; // Export
			case 129: KeyCommands.getKeyInfoEx(this, conn, c, r); break; // GetKeyInfoEx
			case 71: ChannelCommands.open(this, conn, c, r); break; // ChannelOpen
			case 72: ChannelCommands.update(this, conn, c, r); break; // ChannelUpdate
			case 53: ModuleCommands.newEnquiry(this, conn, c, r); break; // NewEnquiry
			case 15: RsaCommands.encrypt(this, conn, c, r); break; // Encrypt
			case 16: RsaCommands.decrypt(this, conn, c, r); break; // Decrypt
			case 77: RsaCommands.bignumOp(this, conn, c, r); break; // BignumOp
			case 110: AgreeCommands.agree(this, conn, c, r); break; // KeyAgreement
			case 120: SignCommands.sign(this, conn, c, r); break; // Sign
			case 121: SignCommands.verify(this, conn, c, r); break; // Verify
			case 122: SignCommands.hash(this, conn, c, r); break; // Hash
			case 123: SignCommands.generateRandom(this, conn, c, r); break; // GenerateRandom
			case 28: CardCommands.getSlotList(this, conn, c, r); break; // GetSlotList
			case 63: CardCommands.getLogicalTokenInfo(this, conn, c, r); break; // GetLogicalTokenInfo
			case 140: WorldCommands.initWorld(this, conn, c, r); break; // InitWorld
			case 141: WorldCommands.eraseWorld(this, conn, c, r); break; // EraseWorld
			case 142: CardCommands.generateLogicalToken(this, conn, c, r); break; // GenerateLogicalToken
			case 143: CardCommands.writeShare(this, conn, c, r); break; // WriteShare
			case 144: CardCommands.loadLogicalToken(this, conn, c, r); break; // LoadLogicalToken
			case 145: CardCommands.readShare(this, conn, c, r); break; // ReadShare
			case 146: CardCommands.getCardInfo(this, conn, c, r); break; // GetCardInfo
			case 147: CardCommands.eraseCard(this, conn, c, r); break; // EraseCard
			case 148: CardCommands.loadSoftCard(this, conn, c, r); break; // LoadSoftCard
			case 170: BlobCommands.generateKey(this, conn, c, r); break; // GenerateKey
			case 171: BlobCommands.generateKeyPair(this, conn, c, r); break; // GenerateKeyPair
			case 172: BlobCommands.makeBlob(this, conn, c, r); break; // MakeBlob
			case 32: BlobCommands.loadBlob(this, conn, c, r); break; // LoadBlob
			case 13: BlobCommands.getKeyInfo(this, conn, c, r); break; // GetKeyInfo
			case 24: BlobCommands.mergeKeyIDs(this, conn, c, r); break; // MergeKeyIDs
			case 160: AdminCommands.changeSharePIN(this, conn, c, r); break; // ChangeSharePIN
			case 161: AdminCommands.loadAdminKey(this, conn, c, r); break; // LoadAdminKey
			case 162: AdminCommands.recoverPIN(this, conn, c, r); break; // RecoverPIN
			case 163: AdminCommands.replaceACS(this, conn, c, r); break; // ReplaceACS
			case 180: FipsCommands.loadFipsAuth(this, conn, c, r); break; // LoadFipsAuth
			case 181: FipsCommands.getDelegationCert(this, conn, c, r); break; // GetDelegationCert
			default: r.status = 1L; // UnknownCommand
			}
		} catch (HsmError e) {
			r.status = e.status;
			r.errorinfo = e.info;
			r.reply = null;
		}
		return r;
	}
}
