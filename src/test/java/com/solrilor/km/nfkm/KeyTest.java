/*
 * Tests key records: generation, protection by module, card set or softcard, blob making, saving,
 * listing, loading into modules, erasing and preloaded objects. setUp builds a world without
 * recovery, card set "ocs" and softcard "soft". It then uses record to save three keys under app
 * "simple", one for each protection type, so every test starts from these records. params builds
 * generation parameters from a type number and a bit size, and refused calls a no-argument Key
 * method by reflection, expecting an NFException as its cause.
 */
package com.solrilor.km.nfkm;

import static org.junit.Assert.*;

import com.solrilor.km.marshall.M_KeyMgmtFileEntry;
import com.solrilor.km.marshall.NFKM_InitWorldParams_f;
import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.marshall.NFKM_SoftCardIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.hsm.SoftCardTool;
import com.solrilor.nfast.marshall.*;
import com.solrilor.provider.Utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

public class KeyTest {
	private SecurityWorld sw;
	private Module mod;
	private CardSet cs;
	private NFKM_SoftCardIdent scid;

	/**
	 * Fills only the type and a size-based parameter body; FipsTest uses it too.
	 */
	static M_KeyGenParams params(long type, long bits) {
		M_KeyGenParams p = new M_KeyGenParams();
		p.type = type;
		p.params = new M_KeyGenParams_Size();
		((M_KeyGenParams_Size) p.params).bits = bits;
		return p;
	}

	// Records, in a world without recovery: simple/aes (module), simple/rsa (card set "ocs"), simple/soft (softcard).
	@Before
	public void setUp() throws Exception {
		TestCallBack.fresh();
		sw = TestCallBack.world(0);
		mod = sw.getModule(1);
		cs = TestCallBack.cardSet(sw, "ocs");
		// The softcard is made with pass phrase sp outside the world object; the callback set next
		// answers sp when its token is needed.
		scid = SoftCardTool.make("soft", "sp");
		sw.setCallBack(new TestCallBack(new String[0], "sp"));
		KeyGenerator kg = sw.getKeyGenerator();
		// The cast picks the CardSet overload, and null gives the module-protected key that the
		// tests below expect.
		record(kg.generateUnrecordedKey(params(30, 128), mod, (CardSet) null, null, null), "aes", null, null);
		record(kg.generateUnrecordedKey(params(2, 1024), mod, cs, null, null), "rsa", cs, null);
		SoftCard sc = sw.getSoftCards(scid)[0];
		record(kg.generateUnrecordedKey(params(30, 256), mod, sc, null, null), "soft", null, sc);
	}

	/**
	 * Checks that update refuses a key not yet saved, then names the key and makes blobs under the
	 * softcard if one is given, otherwise under the card set (null for module protection). It
	 * saves the key and checks that the stored hash equals the hash of the loaded key.
	 */
	private void record(Key k, String ident, CardSet c, SoftCard s) throws NFException {
		try {
			k.update();
			fail("unrecorded key updated");
		} catch (nfkmNoDataException e) {
		}
		k.setAppName("simple");
		k.setIdent(ident);
		k.setName("key " + ident);
		if (s != null) {
			k.makeBlobs(s);
		} else {
			k.makeBlobs(c);
		}
		k.save();
		assertEquals(sw.getKeyHash(k.getKeyID(mod)), k.getData().hash);
	}

	@Test
	public void generatedKeysAreRecordedWithTheirProtection() throws Exception {
		Key a = sw.getKey("simple", "aes"), r = sw.getKey("simple", "rsa"), s = sw.getKey("simple", "soft");
		// Exact flag words for the module, card set and softcard keys; the protection queries
		// below must agree with them.
		assertEquals(0x12, a.getData().flags);
		assertEquals(0x22, r.getData().flags);
		assertEquals(0x4002, s.getData().flags);
		assertTrue(a.isModuleProtected() && !a.isCardSetProtected() && !a.isSoftCardProtected());
		assertTrue(r.isCardSetProtected() && !r.isModuleProtected());
		assertTrue(s.isSoftCardProtected() && !s.isModuleProtected());
		assertEquals(cs.getID(), r.getCardSet().getID());
		assertEquals(scid, s.getSoftCard().getID());
		assertNull(a.getCardSet());
		// The module key has a private blob only, and no recovery blob because the world lacks
		// recovery.
		assertTrue(a.hasPrivBlob() && !a.hasPubBlob() && !a.hasPrivBlobRecov());
		assertTrue(r.hasPrivBlob() && r.hasPubBlob());
		assertFalse(a.isRecoverable() || a.isStoredInNVRAM());
	}

	@Test
	public void keysAreListedAndAnswerFromTheirRecord() throws Exception {
		// Three keys from setUp; an unknown app lists none and an unknown ident gives null rather
		// than an exception.
		assertEquals(3, sw.listKeys("simple").length);
		assertEquals(0, sw.listKeys("other").length);
		assertNull(sw.getKey("simple", "none"));
		Key a = sw.getKeys("simple", "aes")[0];
		assertEquals("key aes", a.getName());
		// The creation date must fall within a minute of now.
		assertTrue(System.currentTimeMillis() - a.getCreationDate().getTime() < 60000);
		assertEquals("Simple application keys", a.getAppDescription());
		assertNull(a.getExtraInfo());
		M_KeyMgmtFileEntry e = new M_KeyMgmtFileEntry();
		// A non-blob entry; after save and reload getExtraInfo returns its bytes as text.
		e.type = Key.NFKM_APPENTRY_NOT_BLOB;
		e.data = new M_ByteBlock("note".getBytes());
		a.setEntries(new M_KeyMgmtFileEntry[] {e});
		a.setName("renamed");
		a.save();
		a = sw.getKey("simple", "aes");
		assertEquals("renamed", a.getName());
		assertEquals("note", a.getExtraInfo());
		assertEquals(1, a.getEntries().length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		a.printout(new PrintoutContext(new PrintStream(out, true)));
		assertTrue(out.toString().contains("renamed"));
	}

	@Test
	public void summaryRecordsLeaveOutTheBlobs() throws Exception {
		// Between the two reads of privblob only isCardSetProtected and hasPubBlob run, and
		// pubblob is still null after the first, so the test relies on hasPubBlob filling in the
		// full record.
		Key s = sw.getKeysSummary("simple", "rsa")[0];
		assertNull(s.getData().privblob);
		assertTrue(s.isCardSetProtected());
		assertNull(s.getData().pubblob);
		assertTrue(s.hasPubBlob());
		assertNotNull(s.getData().privblob);
	}

	@Test
	public void keysLoadInANewWorld() throws Exception {
		// A second SecurityWorld reads the same database. Its pass phrases are used in order, pp
		// for the card set loaded from slot 0 and then sp for the softcard, so those loads must
		// stay in this order.
		SecurityWorld w = new SecurityWorld(new TestCallBack(new String[0], "pp", "sp"));
		Module m = w.getModule(1);
		Key a = w.getKey("simple", "aes");
		refused(a, "getKeySize");
		M_KeyID id = a.load(m);
		// Loading an already loaded key returns the same ID.
		assertEquals(id, a.load(m));
		assertEquals(128, a.getKeySize().value);
		a.unLoad(m);
		// After unLoad the ID answers with status 4 rather than 0.
		assertEquals(4, w.getKeyInfo(id).status);
		Key r = w.getKey("simple", "rsa");
		try {
			// A card-set key cannot load with the module alone, and with its card set not yet
			// loaded it throws nfkmNotLoadedException.
			r.load(m);
			fail();
		} catch (nfkmInvalidCardSetException e) {
			assertEquals("The cardset supplied to Key.load does not protect the key.", e.getMessage());
		}
		try {
			r.load(r.getCardSet(), m);
			fail();
		} catch (nfkmNotLoadedException e) {
		}
		try {
			// A module key refuses any card set.
			a.load(r.getCardSet(), m);
			fail();
		} catch (nfkmInvalidCardSetException e) {
		}
		// Loads from the ocs card still in slot 0 since setUp, taking pp from the callback.
		M_KeyID rid = r.load(m.getSlot(0));
		assertEquals(sw.getKeyHash(rid), r.getData().hash);
		r.loadPublic(m);
		assertEquals(1, r.exportPublic().type);
		M_KeyID merged = r.mergeKeyIDs();
		assertEquals(w.getKeyHash(rid), w.getKeyHash(merged));
		r.destroyMergedKeyID(merged);
		r.unLoadPublic();
		refused(r, "exportPublic");
		Key s = w.getKey("simple", "soft");
		assertNotNull(s.load(w.getSoftCards(scid)[0], m));
		// A key saved with no blobs; loading it in the other world reports the missing private
		// blob.
		Key e = new Key(sw);
		e.setAppName("simple");
		e.setIdent("empty");
		e.save();
		try {
			w.getKey("simple", "empty").load(m);
			fail();
		} catch (nfkmNoDataException x) {
			assertEquals("The key has no private keyblob.", x.getMessage());
		}
	}

	private static void refused(Key k, String method) throws Exception {
		try {
			Key.class.getMethod(method).invoke(k);
			fail(method);
		} catch (java.lang.reflect.InvocationTargetException e) {
			assertTrue(e.getCause() instanceof NFException);
		}
	}

	@Test
	public void aBlobOpensOnlyWithItsOwnToken() throws Exception {
		// Clones the card-set key's record and relabels it as softcard-protected, then as
		// module-protected. The private blob stays the card-set one, so both loads must fail.
		NFKM_Key d = (NFKM_Key) sw.getKey("simple", "rsa").getData().clone();
		d.flags = 0x4002;
		d.softcard = scid;
		try {
			new Key(d, sw).load(sw.getSoftCards(scid)[0], mod);
			fail("opened with the softcard");
		} catch (nfkmTransactException e) {
			assertTrue(e.getMessage().contains("TokenAuthFailed"));
		}
		d.flags = 0x12;
		try {
			new Key(d, sw).load(mod);
			fail("opened with the world key");
		} catch (nfkmTransactException e) {
		}
	}

	@Test
	public void importedKeysAreProtectedAndNotExportable() throws Exception {
		M_KeyData kd = new M_KeyData();
		kd.type = 30;
		kd.data = new M_KeyType_Data_Random();
		((M_KeyType_Data_Random) kd.data).k = new M_ByteBlock(new byte[16]);
		// Imported under card set cs; the ident of the fifth argument, the aes key, is stored in
		// identseeinteg.
		Key k = sw.getKeyGenerator().importUnrecordedKey(kd, null, mod, cs, sw.getKey("simple", "aes"), null);
		k.makeBlobs(cs);
		assertEquals(0x22, k.getData().flags);
		assertEquals("aes", k.getData().identseeinteg.s);
		M_Cmd_Args_Export a = new M_Cmd_Args_Export();
		a.key = k.getKeyID(mod);
		// An Export of the imported key must return status 5, not 0.
		assertEquals(5, sw.transact(new M_Command(18L, 0, a), true).status);
	}

	@Test
	public void recoveryFollowsTheFlagsThenTheWorld() throws Exception {
		// A new Key with no flags follows the world: false here, true in the recovery world below.
		assertFalse(new Key(sw).isRecoverable());
		TestCallBack.fresh();
		sw = TestCallBack.world(NFKM_InitWorldParams_f.f_Recovery);
		mod = sw.getModule(1);
		// In a recovery world generation sets 0x11, and makeBlobs then adds a recovery blob.
		Key k = sw.getKeyGenerator().generateUnrecordedKey(params(12, 192), mod, (CardSet) null, null, null);
		assertEquals(0x11, k.getData().flags);
		k.makeBlobs((CardSet) null);
		assertTrue(k.isRecoverable() && k.hasPrivBlobRecov());
		assertTrue(new Key(sw).isRecoverable());
		// Once the flags are set they decide, over the world setting.
		k.getData().flags = 0x12;
		assertFalse(k.isRecoverable());
	}

	@Test
	public void eraseRemovesTheRecord() throws Exception {
		// Erase by instance and by app and ident; listKeys(null) then finds only the softcard key,
		// and a second erase throws nfkmNoDataException.
		sw.getKey("simple", "aes").erase();
		Key.erase("simple", "rsa");
		assertNull(sw.getKey("simple", "aes"));
		assertEquals(1, sw.listKeys(null).length);
		try {
			Key.erase("simple", "aes");
			fail();
		} catch (nfkmNoDataException e) {
		}
	}

	@Test
	public void keyGenerationAppsAreListed() throws Exception {
		// Three generator apps, two of which also import; seeinteg generates but has no importer,
		// and an unknown name gives null.
		assertEquals(3, sw.getAppKeyGenerators().length);
		assertEquals(3, sw.getAppKeyGenerators(mod).length);
		assertEquals(2, sw.getAppKeyImporters(mod).length);
		assertEquals("simple", sw.getAppKeyImporters()[0].getAppName());
		assertEquals("seeinteg", sw.getAppKeyGenerator("seeinteg").getAppName());
		assertNull(sw.getAppKeyImporter("seeinteg"));
		assertNull(sw.getAppKeyGenerator("none"));
	}

	@Test
	public void preloadedObjectsAreFoundByAnAttachedWorld() throws Exception {
		// The final true creates a preloading world. Its loaded key and card-set token are
		// registered with saveExistingObject so that a world on another connection finds the same
		// IDs.
		SecurityWorld p = new SecurityWorld(null, new TestCallBack(new String[0], "pp"), null, true);
		Module pm = p.getModule(1);
		Key a = p.getKey("simple", "aes");
		M_KeyID id = a.load(pm);
		a.saveExistingObject(pm);
		CardSet c = p.getCardSets(null)[0];
		c.load(pm.getSlot(0));
		M_KeyID lt = c.getLogicalTokenID(pm);
		M_Hash h = new M_Hash();
		h.value = c.getID().value;
		p.saveExistingObject(pm, h, lt);
		// A second connection sharing p's client; the world on it gets no callback, and each
		// object it uses here was preloaded.
		NFConnection conn = new NFConnection(2);
		conn.existingClient(p.getConnection().getClient());
		SecurityWorld w = new SecurityWorld(conn, null, null);
		Module m = w.getModule(1);
		Key b = w.getKey("simple", "aes");
		assertEquals(id, b.getKeyID(m));
		assertEquals(id, b.load(m));
		b.unLoad(m);
		// Unloading in the attached world leaves the preloaded key in place, with status 0.
		assertEquals(0, w.getKeyInfo(id).status);
		CardSet c2 = new CardSet(c.getID(), w);
		assertEquals(lt, c2.getLogicalTokenID(m));
		assertFalse(Utils.isBadLogTokenID(lt));
		// Destroying the token through the preloading world makes the ID bad, and c2 then returns
		// null.
		p.destroyKey(lt);
		assertTrue(Utils.isBadLogTokenID(lt));
		assertNull(c2.getLogicalTokenID(m));
		try {
			// sw was made without the preload argument, and saveExistingObject on its key throws
			// nfkmPreloadedException.
			sw.getKey("simple", "aes").saveExistingObject(mod);
			fail();
		} catch (nfkmPreloadedException e) {
		}
	}
}
