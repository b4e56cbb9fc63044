/*
 * Tests FIPS authorisation against a world made with the strict FIPS 140 option. Loading from an
 * administrator or operator card yields an authorisation key, a logical token and a
 * two-certificate chain, and that chain lets refused commands succeed. Unloading or destroying the
 * key drops all three. setUp gives each test a fresh state directory and world. slot puts a named
 * card into slot 0 of module 1 before returning the slot, so each load names its card first.
 */
package com.solrilor.km.nfkm;

import static org.junit.Assert.*;

import com.solrilor.km.marshall.NFKM_InitWorldParams_f;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.hsm.CardCommands;
import com.solrilor.nfast.marshall.*;

import org.junit.Before;
import org.junit.Test;

public class FipsTest {
	/**
	 * Empty card list for TestCallBack, so a callback built with it offers pass phrases only.
	 */
	private static final String[] NONE = new String[0];
	private SecurityWorld sw;
	private Module mod;

	@Before
	public void setUp() throws Exception {
		TestCallBack.fresh();
		sw = TestCallBack.world(NFKM_InitWorldParams_f.f_StrictFIPS140);
		mod = sw.getModule(1);
	}

	/**
	 * The insert must come before getSlot so the slot returned holds the new card; an empty name
	 * leaves the slot empty, as slotStates in WorldTest shows.
	 */
	private Slot slot(String card) throws NFException {
		CardCommands.insert(1, 0, card);
		return mod.getSlot(0);
	}

	// An Import of an AES key carrying this certificate list; its reply status.
	private long importWith(M_CertificateList certs) throws NFException {
		// The key material and type are fixed, so only the certificate list decides the status; 0
		// means the Import was accepted.
		M_Cmd_Args_Import a = new M_Cmd_Args_Import();
		a.module = mod.getID();
		a.data = new M_KeyData();
		a.data.type = 30;
		M_KeyType_Data_Random d = new M_KeyType_Data_Random();
		d.k = new M_ByteBlock(new byte[16]);
		a.data.data = d;
		M_Command c = new M_Command(11L, 4L, a);
		c.certs = certs;
		return sw.transact(c, true).status;
	}

	@Test
	public void adminCardLoadsFipsAuthUntilUnloaded() throws Exception {
		sw.loadFipsAuth(slot("admin"));
		M_KeyID k = sw.getFipsAuth(mod), lt = sw.getFipsLT(mod);
		assertEquals(sw.getData().hkfips, sw.getKeyHash(k));
		assertEquals(1L, sw.getLogicalTokenState(lt));
		M_Certificate[] c = sw.getFipsCertificate(mod).certs;
		// The chain holds the signing-key certificate for the loaded FIPS key first, then a copy
		// of the world's delegation certificate 150, matched by keyhash and body bytes.
		assertEquals(2, c.length);
		assertEquals(1L, c[0].type);
		assertEquals(sw.getData().hkfips, c[0].keyhash);
		assertEquals(k, ((M_CertType_CertBody_SigningKey) c[0].body).key);
		M_Certificate d = sw.getDelegationCertificate(150);
		assertEquals(d.keyhash, c[1].keyhash);
		assertArrayEquals(((M_ByteBlock) d.body).value, ((M_ByteBlock) c[1].body).value);
		assertEquals(0L, importWith(sw.getFipsCertificate(mod)));
		sw.unLoadFipsAuth();
		assertNull(sw.getFipsAuth(mod));
		// Both IDs now answer with a nonzero status, so unLoadFipsAuth destroyed the key and token
		// in the module, not only the world's reference to them.
		assertNotEquals(0L, sw.getKeyInfo(k).status);
		assertNotEquals(0L, sw.getKeyInfo(lt).status);
	}

	@Test
	public void operatorCardAuthorisesMakingKeys() throws Exception {
		CardSet cs = TestCallBack.cardSet(sw, "ops");
		KeyGenerator kg = sw.getKeyGenerator();
		try {
			// Under strict FIPS, generation fails with AccessDenied until FIPS authorisation is
			// loaded.
			kg.generateUnrecordedKey(KeyTest.params(30, 128), mod, cs, null, null);
			fail("key made without FIPS authorisation");
		} catch (NFException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("AccessDenied"));
		}
		// The operator card was written with pass phrase pp, which this callback supplies for
		// loadFipsAuth.
		sw.setCallBack(new TestCallBack(NONE, "pp"));
		sw.loadFipsAuth(slot("ops"));
		Key k = kg.generateUnrecordedKey(KeyTest.params(2, 1024), mod, cs, null, null);
		k.setAppName("simple");
		k.setIdent("fips");
		k.makeBlobs(cs);
		k.save();
		assertEquals(k.getData().hash, sw.getKey("simple", "fips").getData().hash);
		// Unloading for this one module is enough to make makeBlobs fail again.
		sw.unLoadFipsAuth(mod);
		try {
			k.makeBlobs(cs);
			fail("blob made without FIPS authorisation");
		} catch (NFException e) {
		}
	}

	@Test
	public void fipsKeyDestroyedElsewhereIsForgotten() throws Exception {
		sw.loadFipsAuth(slot("admin"));
		M_KeyID lt = sw.getFipsLT(mod);
		// Destroying the authorisation key through destroyKey must also clear both cached IDs, and
		// the token is destroyed with it.
		sw.destroyKey(sw.getFipsAuth(mod));
		assertNull(sw.getFipsAuth(mod));
		assertNull(sw.getFipsLT(mod));
		assertNotEquals(0L, sw.getKeyInfo(lt).status);
	}

	@Test
	public void worldWithoutStrictFipsLoadsNothing() throws Exception {
		// Rebuilds with options 0, replacing the strict world from setUp.
		TestCallBack.fresh();
		sw = TestCallBack.world(0);
		mod = sw.getModule(1);
		sw.loadFipsAuth(slot("admin"));
		assertNull(sw.getFipsAuth(mod));
		assertNull(sw.getFipsCertificate(mod));
	}

	@Test
	public void otherCardsLoadNothing() throws Exception {
		TestCallBack.cardSet(sw, "ops");
		// The ops card was written with pp, so "wrong" fails with TokenAuthFailed.
		sw.setCallBack(new TestCallBack(NONE, "wrong"));
		try {
			sw.loadFipsAuth(slot("ops"));
			fail("wrong pass phrase accepted");
		} catch (NFException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("TokenAuthFailed"));
		}
		// An empty slot makes loadFipsAuth return without error and load nothing.
		sw.loadFipsAuth(slot(""));
		assertNull(sw.getFipsAuth(mod));
	}
}
