package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_InitWorldParams_f;
import com.solrilor.nfast.hsm.CardCommands;
import com.solrilor.nfast.hsm.Hsm;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * A scripted CmdCallBack for tests: each insertCard puts the next listed card into the slot (false
 * when none is left), each pass phrase prompt gets the next listed pass phrase (null when none is left).
 */
public class TestCallBack implements CmdCallBack {
	public final LinkedList<String> cards;
	public final LinkedList<String> pps;

	public TestCallBack(String[] cards, String... pps) {
		this.cards = new LinkedList<String>(Arrays.asList(cards));
		this.pps = new LinkedList<String>(Arrays.asList(pps));
	}

	public boolean insertCard(Slot slot, String prompt) {
		if (cards.isEmpty()) {
			return false;
		}
		CardCommands.insert(slot.getModule().getID().value, slot.getID().value, cards.removeFirst());
		return true;
	}
	public String newPassPhrase(String prompt) {
		return pps.pollFirst();
	}
	public String passPhrase(String prompt) {
		return pps.pollFirst();
	}

	/**
	 * Points the HSM stand-in and the world database at fresh temporary folders.
	 */
	public static void fresh() throws Exception {
		System.setProperty("com.solrilor.hsm.statedir", Files.createTempDirectory("hsm").toString());
		System.setProperty("com.solrilor.km.worlddir", Files.createTempDirectory("kmdata").toString());
		Hsm.reset();
	}

	/**
	 * Installs the solriLorKM provider with every algorithm announced.
	 */
	public static void provider() {
		System.setProperty("com.solrilor.provider.announcemode", "on");
		java.security.Security.addProvider(new com.solrilor.provider.km.solriLorKM());
	}

	/**
	 * A new world on module 1 with these NFKM_InitWorldParams_f options and one administrator card
	 * "admin" (no pass phrase), written in slot 0.
	 */
	public static SecurityWorld world(int options) throws Exception {
		SecurityWorld sw = new SecurityWorld();
		SWInitialiseParams p = new SWInitialiseParams();
		p.flags = new NFKM_InitWorldParams_f(options);
		sw.initialise(sw.getModule(1), p, new TestCallBack(new String[] {"admin"}, ""));
		return sw;
	}

	/**
	 * A 1-of-1 card set of the world with the card "name" (pass phrase "pp"), loaded from slot 0.
	 */
	public static CardSet cardSet(SecurityWorld sw, String name) throws Exception {
		Slot slot = sw.getModule(1).getSlot(0);
		sw.setCallBack(new TestCallBack(new String[] {name}, "pp", "pp"));
		CardSet cs = sw.createCardSet(slot, 1, 1, false, 0, name);
		cs.load(slot);
		return cs;
	}
}
