/*
 * Builds one world with two modules, an operator card set, a softcard, a saved seeinteg key and
 * some cards that cannot be used, then makes AES keys through the provider under different
 * protect, slot, module and seeintegname system properties. Each make sets protect and clears the
 * provider's copy of it, so every key reads the setting again. The first test checks which
 * protection each setting gives, and the second checks the exact message of each refusal.
 */
package com.solrilor.provider.km;

import static org.junit.Assert.*;

import com.solrilor.km.marshall.NFKM_SoftCardIdent;
import com.solrilor.km.nfkm.CardSet;
import com.solrilor.km.nfkm.Key;
import com.solrilor.km.nfkm.Module;
import com.solrilor.km.nfkm.SecurityWorld;
import com.solrilor.km.nfkm.TestCallBack;
import com.solrilor.nfast.hsm.CardCommands;
import com.solrilor.nfast.hsm.Hsm;
import com.solrilor.nfast.hsm.SoftCardTool;
import com.solrilor.provider.nCRuntimeException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.crypto.KeyGenerator;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The protect, slot, module and seeintegname settings, and the refusals, in one world. */
public class KMProtectTest {
	static CardSet cs;
	static NFKM_SoftCardIdent scid;
	static String hex;

	@BeforeClass
	public static void world() throws Exception {
		TestCallBack.fresh();
		// Module 2 copies module 1's firmware, features, slots and other settings but gets its own
		// ESN, and the settings are saved before the world is made, so the world spans both
		// modules.
		Properties settings = Hsm.get().settings();
		settings.setProperty("modules", "2");
		for (String k : new String[] {"firmware", "features", "released", "slots", "slot.0", "slot.1"})
			settings.setProperty("module.2." + k, settings.getProperty("module.1." + k));
		settings.setProperty("module.2.esn", "MOD2-0000-0002");
		Hsm.get().saveSettings();
		SecurityWorld sw = TestCallBack.world(0);
		cs = TestCallBack.cardSet(sw, "ocs");
		scid = SoftCardTool.make("soft", "sp");
		hex = CardCommands.hex(scid.value);
		// A blank card (formatted, no token) and a card of another world.
		Properties blank = new Properties();
		blank.setProperty("name", "blank");
		CardCommands.write(new File(Hsm.get().stateDir(), "cards/blank"), blank);
		// The other-world card is the ocs card with its world field replaced, and broken is a
		// directory where a card file is read, which gives the read error in the refusal test.
		Properties other = CardCommands.read(new File(Hsm.get().stateDir(), "cards/ocs"));
		other.setProperty("world", "00");
		CardCommands.write(new File(Hsm.get().stateDir(), "cards/other"), other);
		new File(Hsm.get().stateDir(), "cards/broken").mkdirs();
		TestCallBack.provider();
		// A module-protected key saved under app seeinteg and ident integ, which the seeintegname
		// setting looks up later.
		Key integ = make("module");
		integ.setAppName("seeinteg");
		integ.setIdent("integ");
		integ.makeBlobs((CardSet) null);
		integ.save();
	}

	@After
	public void clear() {
		// Protect needs no clearing here, since make sets it every time.
		System.clearProperty("slot");
		System.clearProperty("module");
		System.clearProperty("seeintegname");
	}

	// An AES key made with this protect setting (read afresh: the provider keeps the first one it reads).
	private static Key make(String protect) throws Exception {
		System.setProperty("protect", protect);
		Field f = solriLorKM.class.getDeclaredField("protect");
		f.setAccessible(true);
		f.set(null, null);
		return ((KMKey) KeyGenerator.getInstance("AES", "solriLorKM").generateKey()).getKey();
	}

	private static void refused(String protect, String message) throws Exception {
		try {
			make(protect);
			// fail throws an AssertionError, which the nCRuntimeException catch does not swallow.
			fail("made with " + protect);
		} catch (nCRuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void keysTakeTheProtectionTheSettingsName() throws Exception {
		assertTrue(make("module").isModuleProtected());
		CardCommands.insert(1, 0, "ocs");
		assertEquals(cs.getID(), make("cardset").getCardSet().getID());
		// Both spellings of the setting pick the card set in the slot.
		assertEquals(cs.getID(), make("Cards").getCardSet().getID());
		// Slot 0 is emptied and the card moved to slot 1, so only the slot setting lets cardset
		// find it.
		CardCommands.insert(1, 0, "");
		CardCommands.insert(1, 1, "ocs");
		System.setProperty("slot", "1");
		assertTrue(make("cardset").isCardSetProtected());
		assertEquals(scid, make("softcard:" + hex).getSoftCard().getID());
		Module m1 = solriLorKM.getSW().getModule(1), m2 = solriLorKM.getSW().getModule(2);
		System.setProperty("module", "MOD2-0000-0002");
		Key k = make("module");
		// With the module ESN set, the key has an ID only on module 2; an unknown ESN falls back
		// to module 1.
		assertTrue(k.getKeyID(m2) != null && k.getKeyID(m1) == null);
		System.setProperty("module", "no such ESN");
		k = make("module");
		assertTrue(k.getKeyID(m1) != null && k.getKeyID(m2) == null);
		System.setProperty("seeintegname", "integ");
		assertEquals("integ", make("module").getData().identseeinteg.s);
	}

	@Test
	public void refusalsNameTheCause() throws Exception {
		// Pairs of card name and expected message, read two at a time; the empty name leaves slot
		// 0 empty.
		String[] slots = {"", "There is no card in the slot.", "blank", "The card in the slot is blank.",
			"admin", "The card in the slot is an administrator card.",
			"other", "The card in the slot is not from this security world.",
			"broken", "There was an error reading the card in the slot.",
			"nocard", "The card in the slot is unformatted."};
		for (int i = 0; i < slots.length; i += 2) {
			CardCommands.insert(1, 0, slots[i]);
			refused("cardset", slots[i + 1]);
		}
		String zeros = "0000000000000000000000000000000000000000";
		// getSoftCard's own "There is no softcard" KMNoSuchKeyException is an NFException, so its catch replaces it.
		refused("softcard:" + zeros, "Error loading softcard with ident '" + zeros + "'");
		// Two hex digits swapped for non-hex letters keep the length but draw the format message
		// instead of the loading error.
		refused("softcard:" + hex.substring(2) + "zz", hex.substring(2)
			+ "zz is an invalid softcard Id. The softcard must be specified by its 40 character hash value.");
		System.setProperty("seeintegname", "nosuch");
		refused("module", "There is no seeinteg key with ident nosuch");
	}
}
