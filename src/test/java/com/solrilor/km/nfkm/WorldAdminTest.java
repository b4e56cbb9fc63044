/*
 * Tests administrator operations: replacing the admin card set, loading and unloading admin keys,
 * and changing, checking and recovering card and softcard pass phrases. setUp only gives fresh
 * state directories, so each test builds its own world. admits tries to load and unload admin key
 * NFKM_KM, with one card in slot 0 and the rest offered by a callback. loads checks, in a new
 * SecurityWorld, whether card set "ops" loads from a given card and pass phrase.
 */
package com.solrilor.km.nfkm;

import static com.solrilor.km.marshall.NFKM_InitWorldParams_f.f_PINRecovery;
import static org.junit.Assert.*;

import com.solrilor.km.marshall.NFKM_SoftCardIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.hsm.CardCommands;
import com.solrilor.nfast.hsm.SoftCardTool;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class WorldAdminTest {
	private static final String[] NONE = new String[0];
	private SecurityWorld sw;

	@Before
	public void setUp() throws Exception {
		TestCallBack.fresh();
	}

	private Slot slot(String card) throws NFException {
		CardCommands.insert(1, 0, card);
		return sw.getModule(1).getSlot(0);
	}

	// Whether admin key M loads from cards[0] in the slot and the callback's other cards and pass phrases.
	private boolean admits(String[] cards, String... pps) throws NFException {
		try {
			// Unloading at once keeps each check apart from the next.
			sw.unLoadAdminKeys(sw.loadAdminKeys(slot(cards[0]), new int[] {SecurityWorld.NFKM_KM}, new TestCallBack(Arrays.copyOfRange(cards, 1, cards.length), pps)));
			return true;
		} catch (NFException e) {
			return false;
		}
	}

	// Whether card set "ops" loads, in a fresh SecurityWorld, from the card with this pass phrase.
	private boolean loads(String card, String pp) throws NFException {
		SecurityWorld w = new SecurityWorld(new TestCallBack(NONE, pp));
		CardCommands.insert(1, 0, card);
		try {
			w.getCardSet("ops").load(w.getModule(1).getSlot(0));
			return true;
		} catch (NFException e) {
			return false;
		}
	}

	@Test
	public void replaceAdminCardSetKeepsQuorum() throws Exception {
		sw = new SecurityWorld();
		// A 2-of-2 admin set a1, a2 with empty pass phrases. For the replacement, a1 sits in the
		// slot and a2 completes the old quorum from the callback, then b1 and b2 are written with
		// x and y.
		sw.initialise(sw.getModule(1), 2, 2, false, false, new TestCallBack(new String[] {"a1", "a2"}, "", ""));
		sw.replaceAdminCardSet(slot("a1"), new TestCallBack(new String[] {"a2", "b1", "b2"}, "x", "y"));
		// The new cards admit in either order, each with its own pass phrase.
		assertTrue(admits(new String[] {"b2", "b1"}, "y", "x"));
		assertFalse(admits(new String[] {"a1", "a2"}));
		assertFalse(admits(new String[] {"b1"}, "x")); // too few
		assertFalse(admits(new String[] {"b1", "a2"}, "x")); // a card of the old set
		// b2 with a wrong pass phrase is refused.
		assertFalse(admits(new String[] {"b1", "b2"}, "x", "wrong"));
	}

	@Test
	public void loadAdminKeysUntilUnloaded() throws Exception {
		sw = TestCallBack.world(0);
		// The IDs in ak.keys follow the requested order: KNSO first, then KM.
		AdminKeys ak = sw.loadAdminKeys(slot("admin"), new int[] {SecurityWorld.NFKM_KNSO, SecurityWorld.NFKM_KM}, new TestCallBack(NONE));
		assertArrayEquals(sw.getData().hknso.value, sw.getKeyHash(ak.keys[0]).value);
		assertArrayEquals(sw.getData().hkm.value, sw.getKeyHash(ak.keys[1]).value);
		sw.unLoadAdminKeys(ak);
		// Both IDs give a nonzero status after unloading.
		assertNotEquals(0, sw.getKeyInfo(ak.keys[0]).status);
		assertNotEquals(0, sw.getKeyInfo(ak.keys[1]).status);
	}

	@Test
	public void changePP() throws Exception {
		sw = TestCallBack.world(0);
		TestCallBack.cardSet(sw, "ops");
		// The callback gives the old pass phrase pp and then the new one.
		sw.changePP(slot("ops"), new TestCallBack(NONE, "pp", "new"));
		assertTrue(loads("ops", "new"));
		assertFalse(loads("ops", "pp"));
		try {
			// The current pass phrase is new, so pp fails here and the card keeps new.
			sw.changePP(slot("ops"), new TestCallBack(NONE, "pp", "other"));
			fail("changed with a wrong pass phrase");
		} catch (NFException e) {
			assertTrue(loads("ops", "new"));
		}
	}

	@Test
	public void checkPP() throws Exception {
		sw = TestCallBack.world(0);
		TestCallBack.cardSet(sw, "ops");
		// checkPP takes its own callback, while the one-argument checkPPFast uses the world's
		// callback set just before.
		sw.checkPP(slot("ops"), new TestCallBack(NONE, "pp"));
		sw.setCallBack(new TestCallBack(NONE, "pp"));
		sw.checkPPFast(slot("ops"));
		try {
			sw.checkPP(slot("ops"), new TestCallBack(NONE, "bad"));
			fail("checkPP");
		} catch (NFException e) {
		}
		try {
			sw.checkPPFast(slot("ops"), new TestCallBack(NONE, "bad"));
			fail("checkPPFast");
		} catch (NFException e) {
		}
	}

	@Test
	public void recoverPPs() throws Exception {
		// A 1-of-2 set made with the slot empty: the callback supplies c1 and c2 with p1 and p2.
		sw = TestCallBack.world(f_PINRecovery);
		sw.setCallBack(new TestCallBack(new String[] {"c1", "c2"}, "p1", "p2"));
		sw.createCardSet(slot(""), 1, 2, false, 0, "ops");
		// recoverPP on c1 takes the admin card and then c1 back, and sets n1; c2 keeps p2.
		sw.recoverPP(slot("c1"), new TestCallBack(new String[] {"admin", "c1"}, "n1"));
		assertTrue(loads("c1", "n1"));
		assertFalse(loads("c1", "p1"));
		assertTrue(loads("c2", "p2"));
		sw.recoverPPs(slot("c2"), new TestCallBack(new String[] {"admin", "c1", "c2"}, "m1", "m2"));
		assertTrue(loads("c1", "m1") && loads("c2", "m2"));
		try {
			// Offering the admin card in place of an ops card fails.
			sw.recoverPP(slot("c1"), new TestCallBack(new String[] {"admin", "admin"}, "z"));
			fail("recovered a card of another set");
		} catch (NFException e) {
		}
	}

	@Test
	public void recoverSoftCardPP() throws Exception {
		sw = TestCallBack.world(f_PINRecovery);
		NFKM_SoftCardIdent id = SoftCardTool.make("soft", "sp");
		sw.recoverSoftCardPP(new TestCallBack(new String[] {"admin"}, "np"), sw.getModule(1), sw.getSoftCards(id)[0]);
		// Pass phrases are taken in order: sp, now refused, then np.
		SecurityWorld w = new SecurityWorld(new TestCallBack(NONE, "sp", "np"));
		try {
			w.getSoftCards(id)[0].getLogicalTokenID(w.getModule(1));
			fail("loaded with the old pass phrase");
		} catch (NFException e) {
		}
		assertNotNull(w.getSoftCards(id)[0].getLogicalTokenID(w.getModule(1)));
	}

	@Test
	public void recoveryNeedsPINRecoveryWorld() throws Exception {
		sw = TestCallBack.world(0);
		TestCallBack.cardSet(sw, "ops");
		try {
			// A world without PIN recovery refuses, and the card keeps pp.
			sw.recoverPP(slot("ops"), new TestCallBack(new String[] {"admin", "ops"}, "x"));
			fail("recovered");
		} catch (NFException e) {
			assertTrue(loads("ops", "pp"));
		}
	}
}
