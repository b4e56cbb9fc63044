/*
 * Tests world setup and the HSM slots: initialising with options and a quorum, erasing, module and
 * slot lookup, slot states per card, k-of-n card set loading, softcard loading, marshalling of
 * database records, and printouts with error text. setUp starts each test with fresh directories
 * and an uninitialised SecurityWorld on module 1. slot calls update before returning slot 0, so
 * reads see the card last put in with CardCommands.insert. load puts the first card in the slot
 * and queues the other cards and the pass phrases, in order, on a new callback; refusedLoad
 * expects that load to fail and leave no logical token.
 */
package com.solrilor.km.nfkm;

import static com.solrilor.km.marshall.NFKM_InitWorldParams_f.*;
import static org.junit.Assert.*;

import com.solrilor.km.marshall.*;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.hsm.CardCommands;
import com.solrilor.nfast.hsm.SoftCardTool;
import com.solrilor.nfast.marshall.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class WorldTest {
	private SecurityWorld sw;
	private Module mod;

	@Before
	public void setUp() throws Exception {
		TestCallBack.fresh();
		sw = new SecurityWorld();
		mod = sw.getModule(1);
	}

	private Slot slot() throws NFException {
		Slot s = mod.getSlot(0);
		s.update();
		return s;
	}

	private long state(String card) throws NFException {
		CardCommands.insert(1, 0, card);
		return slot().getSlotState();
	}

	// Loads cs from the first card put in slot 0, the callback offering the other cards and the pass phrases.
	private void load(CardSet cs, String[] cards, String... pps) throws NFException {
		CardCommands.insert(1, 0, cards[0]);
		sw.setCallBack(new TestCallBack(java.util.Arrays.copyOfRange(cards, 1, cards.length), pps));
		cs.load(slot());
	}

	private void refusedLoad(CardSet cs, String[] cards, String... pps) throws NFException {
		try {
			load(cs, cards, pps);
			fail("loaded");
		} catch (NFException e) {
			// A failed load must leave no token for the module.
			assertNull(cs.getLogicalTokenID(mod));
		}
	}

	@Test
	public void initialiseWithParamsThenErase() throws Exception {
		SWInitialiseParams p = new SWInitialiseParams();
		// Every world option at once, a 2-of-3 admin set, and protection key type and cipher suite
		// given as numbers that the getters must return unchanged.
		p.flags = new NFKM_InitWorldParams_f(f_StrictFIPS140 | f_Recovery | f_PINRecovery | f_NVRAM | f_RTC | f_SEEDebug | f_FTO);
		p.k = 2;
		p.n = 3;
		p.kmtype = 12;
		p.suite = 5;
		MInitialiseParams q = new MInitialiseParams();
		q.flags = new NFKM_InitModuleParams_f(NFKM_InitModuleParams_f.f_ShareTarget);
		// Cards a1, a2 and a3 take the listed pass phrases in order.
		sw.initialise(mod, p, q, new TestCallBack(new String[] {"a1", "a2", "a3"}, "", "x", ""));
		assertTrue(sw.isInitialised() && sw.isStrictFips140() && sw.isRecoveryEnabled() && sw.isPPRecoveryEnabled());
		assertTrue(sw.hasNVRamKey() && sw.hasRTCKey() && sw.hasSEEDebugKey() && sw.hasFTOKey());
		// The SEE debug key exists, but it is not always allowed.
		assertFalse(sw.allowsSeeDebugAlways());
		assertEquals(12, sw.getProtectionKeyType());
		assertEquals(5, sw.getCipherSuite());
		assertTrue(System.currentTimeMillis() - sw.getCreationDate().getTime() < 60000);
		assertEquals(3, sw.getData().acs_n.value);
		assertNotNull(sw.getData().hkfips);
		// The module flag from MInitialiseParams is stored in the world's module info as
		// f_ShareTarget.
		assertEquals(NFKM_ModuleInfo_flags.f_ShareTarget, sw.getModules()[0].getSecurityWorld().getData().modules[0].flags);
		assertEquals(CardCommands.ADMIN, state("a2"));
		sw.erase();
		assertFalse(sw.isInitialised());
		// After erase, an admin card of the erased world reads as OTHER_WORLD.
		assertEquals(CardCommands.OTHER_WORLD, state("a2"));
	}

	@Test
	public void initialiseWithQuorum() throws Exception {
		// A 1-of-1 set; as the asserts show, the first boolean gives the NVRAM key without RTC,
		// recovery or FIPS.
		sw.initialise(mod, 1, 1, true, false, new TestCallBack(new String[] {"a"}, "pp"));
		assertTrue(sw.isInitialised() && sw.hasNVRamKey());
		assertFalse(sw.hasRTCKey() || sw.isRecoveryEnabled() || sw.isStrictFips140());
		assertEquals(1, sw.getData().acs_k.value);
	}

	@Test
	public void modulesAndSlots() throws Exception {
		assertEquals(1, sw.getModules().length);
		assertSame(mod, sw.getModule(mod.getESN()));
		assertNull(sw.getModule("no-such-esn"));
		// Two slots, numbered 0 and 1; slot 2 gives null rather than an exception.
		assertEquals(2, mod.getSlots().length);
		assertEquals(1, mod.getSlot(1).getID().value);
		assertNull(mod.getSlot(2));
		long ic = slot().getIC().value;
		CardCommands.insert(1, 0, "c");
		assertEquals(ic + 1, slot().getIC().value);
	}

	@Test
	public void slotStates() throws Exception {
		// An empty name gives NONE, and a card name the world has not written gives UNFORMATTED.
		assertEquals(CardCommands.NONE, state(""));
		assertEquals(CardCommands.UNFORMATTED, state("new"));
		sw = TestCallBack.world(0);
		mod = sw.getModule(1);
		assertEquals(CardCommands.ADMIN, state("admin"));
		CardSet cs = TestCallBack.cardSet(sw, "ops");
		assertEquals(CardCommands.OPERATOR, slot().getSlotState());
		assertEquals(cs.getID(), slot().getCardSet().getID());
		// After eraseCard the card is BLANK and belongs to no card set.
		sw.eraseCard(slot());
		assertEquals(CardCommands.BLANK, slot().getSlotState());
		assertNull(slot().getCardSet());
	}

	@Test
	public void cardSetLoadsFromAnyKOfN() throws Exception {
		sw = TestCallBack.world(0);
		mod = sw.getModule(1);
		CardSet other = TestCallBack.cardSet(sw, "o1");
		// A 2-of-3 set of c1 to c3 with p1 to p3, beside the 1-of-1 set "o1".
		sw.setCallBack(new TestCallBack(new String[] {"c1", "c2", "c3"}, "p1", "p2", "p3"));
		CardSet cs = sw.createCardSet(slot(), 2, 3, false, 0, "ops");
		assertEquals(2, sw.getCardSets(null).length);
		assertEquals(1, sw.getCardSets(cs.getID()).length);
		assertEquals(cs.getID(), sw.getCardSet("ops").getID());
		assertNull(sw.getCardSet("none"));
		// Refused: one card only, a wrong pass phrase for the second card, a card of another set,
		// and the same card twice.
		refusedLoad(cs, new String[] {"c3"}, "p3");
		refusedLoad(cs, new String[] {"c3", "c1"}, "p3", "wrong");
		refusedLoad(cs, new String[] {"c3", "o1"}, "p3", "pp");
		refusedLoad(cs, new String[] {"c3", "c3"}, "p3", "p3");
		// c3 in the slot with p3 plus c1 from the callback with p1 makes two distinct cards of the
		// set, reaching k = 2.
		load(cs, new String[] {"c3", "c1"}, "p3", "p1");
		M_KeyID lt = cs.getLogicalTokenID(mod);
		assertEquals(1, sw.getLogicalTokenState(lt));
		assertNotEquals(lt, other.getLogicalTokenID(mod));
		// A new SecurityWorld reads the saved set, and another pair, c1 and c2, also loads it.
		sw = new SecurityWorld();
		mod = sw.getModule(1);
		load(sw.getCardSet("ops"), new String[] {"c1", "c2"}, "p1", "p2");
		assertEquals(1, sw.getLogicalTokenState(sw.getCardSet("ops").getLogicalTokenID(mod)));
	}

	@Test
	public void softCardLoadsWithItsPassPhrase() throws Exception {
		sw = TestCallBack.world(f_PINRecovery);
		NFKM_SoftCardIdent id = SoftCardTool.make("soft", "sp");
		// The world finds the softcard made by SoftCardTool without any further setup.
		assertEquals(1, sw.getSoftCards().length);
		SoftCard sc = sw.getSoftCards(id)[0];
		sw.setCallBack(new TestCallBack(new String[0], "wrong"));
		try {
			sc.getLogicalTokenID(sw.getModule(1));
			fail("loaded");
		} catch (NFException e) {
		}
		sw.setCallBack(new TestCallBack(new String[0], "sp"));
		M_KeyID lt = sc.getLogicalTokenID(sw.getModule(1));
		assertNotNull(lt);
		// A second SoftCard object for the same ident returns the same token ID after the
		// callback's only pass phrase is used.
		assertEquals(lt, new SoftCard(id, sw).getLogicalTokenID(sw.getModule(1)));
	}

	@Test
	public void worldDatabaseRoundTrips() throws Exception {
		sw = TestCallBack.world(f_Recovery);
		mod = sw.getModule(1);
		TestCallBack.cardSet(sw, "ops");
		SoftCardTool.make("soft", "sp");
		NFKM_PartialCardsets pcs = new NFKM_PartialCardsets();
		pcs.pcs = new NFKM_PartialCardset[] {new NFKM_PartialCardset()};
		// Registers a hash of a 20-byte buffer as the tag, copying h from the world's first
		// partial card set.
		pcs.pcs[0].tag = sw.addOCSID(CardCommands.hash(new byte[20]));
		pcs.pcs[0].h = sw.getPartialCardsets().pcs[0].h;
		// Each record must clone to a new, equal object; the last one is a UTF-8 string with a
		// non-ASCII character.
		Marshallable[] ms = {sw.getData(), slot().getData(), sw.gi.getCardSets(null)[0], sw.gi.getSoftCards(null)[0], pcs, new NFKM_UTF8String("\u00e9")};
		for (int i = 0; i < ms.length; i++) {
			Object c = MarshallContext.clone(ms[i]);
			assertNotSame(ms[i], c);
			assertEquals(ms[i], c);
		}
		File[] files = GetInfo.worldDir().listFiles();
		// Three files in the world directory after this setup, one of them named "world".
		assertEquals(3, files.length);
		byte[] b = Files.readAllBytes(new File(GetInfo.worldDir(), "world").toPath());
		// Unmarshalling and re-marshalling the world file gives back the same bytes.
		assertArrayEquals(b, MarshallContext.marshall(new NFKM_WorldInfo(new UnmarshallContext(b))));
	}

	@Test
	public void printoutsAndErrorText() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintoutContext pc = new PrintoutContext(new PrintStream(out, true));
		sw.update();
		sw.printout(pc);
		slot().printout(pc);
		assertTrue(out.toString().contains(".slotstate"));
		assertTrue(out.toString().contains(".modules[0]"));
		M_StatusErrorInfo e = new M_StatusErrorInfo();
		// The expected text puts the outer status first, then the remote address with its port and
		// the inner status, then the errno string, joined by commas.
		e.st = 6;
		M_Status_ErrorInfo_RemoteServerFailed rf = new M_Status_ErrorInfo_RemoteServerFailed();
		rf.flags = 1;
		rf.addr = new M_NetworkAddress();
		rf.addr.af = 2;
		M_NetworkAddressFamily_Value_INET in = new M_NetworkAddressFamily_Value_INET();
		// Address bytes print as unsigned decimal, so (byte) 200, which is -56 signed, appears as
		// 200.
		in.addr = new M_ByteBlock(new byte[] {10, 0, 0, (byte) 200});
		in.port = new M_Word(9004);
		rf.addr.addr = in;
		rf.stinfo = new M_StatusErrorInfo();
		rf.stinfo.st = 3;
		M_Status_ErrorInfo_nCErrno en = new M_Status_ErrorInfo_nCErrno();
		en.strerr = new M_ASCIIString();
		en.strerr.s = "no route";
		rf.stinfo.einfo = en;
		e.einfo = rf;
		assertEquals("TokenAuthFailed, INET=10.0.0.200:9004 NotAvailable, no route", Slot.getExtendedErrorMsgs(e));
		M_NetworkAddressFamily_Value_INET6 in6 = new M_NetworkAddressFamily_Value_INET6();
		in6.addr = new M_ByteBlock(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1});
		in6.port = new M_Word(9004);
		rf.addr.af = 0xa;
		rf.addr.addr = in6;
		assertEquals("TokenAuthFailed, INET=0.0.0.0.0.0.0.0.0.0.0.0.0.0.0.1:9004 NotAvailable, no route", Slot.getExtendedErrorMsgs(e));
	}
}
