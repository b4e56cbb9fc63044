/*
 * Tests the provider's solriLor.sworld key store, whose entries live as keys of the security
 * world, and its JKS type, which is served by the SUN provider's JKS. A module-protected world and
 * a SunRsaSign key pair with a hand-built self-signed certificate are set up once. The sworld test
 * writes a store to a file, drops the provider's cached world, loads the store back and uses its
 * keys; reload round-trips a store through bytes to check passwords.
 */
package com.solrilor.provider.km;

import static org.junit.Assert.*;

import com.solrilor.km.nfkm.TestCallBack;
import com.solrilor.nfast.hsm.Hsm;
import com.solrilor.provider.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** The solriLor.sworld and JKS key stores, in a world with one admin card and module protection. */
public class KeyStoreTest {
	static final String P = "solriLorKM";
	static final byte[] DATA = "one line of plain text".getBytes();
	static final char[] PW = "store pass".toCharArray();
	static KeyPair soft;
	static Certificate softCert;

	@BeforeClass
	public static void world() throws Exception {
		TestCallBack.fresh();
		TestCallBack.world(0);
		// protect is set before the provider is registered, so the keys generated here are module
		// protected.
		System.setProperty("protect", "module");
		TestCallBack.provider();
		soft = KeyPairGenerator.getInstance("RSA", "SunRsaSign").generateKeyPair();
		softCert = cert(soft.getPublic(), soft.getPrivate(), "SunRsaSign");
	}

	/**
	 * Encodes one DER element: tag, length, then the parts joined. Lengths up to 127 take one
	 * byte, up to 255 take 0x81 and one byte, larger ones 0x82 and two bytes; for 300 content
	 * bytes that is 0x82 0x01 0x2C, since write(int) keeps only the low eight bits.
	 */
	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream c = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
		for (byte[] p : parts)
			c.write(p, 0, p.length);
		int n = c.size();
		o.write(tag);
		if (n > 255)
			o.write(0x82);
		else if (n > 127)
			o.write(0x81);
		if (n > 255)
			o.write(n >> 8);
		o.write(n);
		o.write(c.toByteArray(), 0, n);
		return o.toByteArray();
	}

	/** A self-signed X.509 certificate for pub, signed with SHA256withRSA of the provider named. */
	static Certificate cert(PublicKey pub, PrivateKey priv, String provider) throws Exception {
		// The signature algorithm identifier, a SEQUENCE of an OID and a NULL parameter, used both
		// inside the signed part and after it.
		byte[] alg = der(0x30, der(6, new byte[] {42, -122, 72, -122, -9, 13, 1, 1, 11}), new byte[] {5, 0});
		byte[] name = der(0x30, der(0x31, der(0x30, der(6, new byte[] {85, 4, 3}), der(12, "test".getBytes()))));
		byte[] validity = der(0x30, der(0x17, "260101000000Z".getBytes()), der(0x17, "360101000000Z".getBytes()));
		// The tag 0xa0 element holds version 2, meaning X.509 v3, then serial 1, the same name as
		// issuer and subject, making it self-signed, and the key's own encoded
		// SubjectPublicKeyInfo.
		byte[] tbs = der(0x30, der(0xa0, der(2, new byte[] {2})), der(2, new byte[] {1}), alg, name, validity, name,
			pub.getEncoded());
		Signature s = Signature.getInstance("SHA256withRSA", provider);
		s.initSign(priv);
		s.update(tbs);
		// A BIT STRING starts with the count of unused bits, here zero.
		byte[] sig = der(3, new byte[] {0}, s.sign());
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der(0x30, tbs, alg, sig)));
	}

	// Drops the provider's world and connections and the stand-in's loaded objects (its state stays).
	private static void newWorld() throws Exception {
		// Nulling these static fields forces the provider to rebuild its world and connection, so
		// a store loaded afterwards must find its keys through the file and the world's state.
		for (String f : new String[] {"sw", "keyg", "modules"})
			set(solriLorKM.class, f);
		set(Utils.class, "conn");
		Hsm.reset();
	}

	private static void set(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * A KeyStore must be loaded before entries are set; a null stream gives an empty one.
	 */
	private static KeyStore store(String type) throws Exception {
		KeyStore ks = KeyStore.getInstance(type, P);
		ks.load(null, null);
		return ks;
	}

	/**
	 * Writes the store under storePw and reads it into a fresh instance with loadPw, so a mismatch
	 * shows up in load.
	 */
	private static KeyStore reload(KeyStore ks, char[] storePw, char[] loadPw) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, storePw);
		KeyStore ret = KeyStore.getInstance(ks.getType(), P);
		ret.load(new ByteArrayInputStream(out.toByteArray()), loadPw);
		return ret;
	}

	@Test
	public void sworldKeepsKeysInTheWorld() throws Exception {
		KeyStore ks = store("solriLor.sworld");
		SecretKey aes = KeyGenerator.getInstance("AES", P).generateKey();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", P);
		g.initialize(1024);
		KeyPair rsa = g.generateKeyPair();
		Certificate cert = cert(rsa.getPublic(), rsa.getPrivate(), P);
		// A plain software AES key; after reload it comes back as a KM key, so the store imports
		// it into the world.
		SecretKey softKey = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
		ks.setKeyEntry("aes", aes, null, null);
		ks.setKeyEntry("rsa", rsa.getPrivate(), null, new Certificate[] {cert});
		ks.setKeyEntry("soft", softKey, null, null);
		// bySoft is made by SunJCE from the raw bytes, so decrypting it later with the stored key
		// shows the import kept the same key value.
		byte[] byAes = crypt(Cipher.ENCRYPT_MODE, aes, DATA, P), bySoft = crypt(Cipher.ENCRYPT_MODE, softKey, DATA, "SunJCE");
		Cipher rc = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		rc.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		byte[] byRsa = rc.doFinal(DATA);
		File f = File.createTempFile("sworld", ".ks");
		try (FileOutputStream out = new FileOutputStream(f)) {
			ks.store(out, PW);
		}

		newWorld();
		ks = KeyStore.getInstance("solriLor.sworld", P);
		try (FileInputStream in = new FileInputStream(f)) {
			ks.load(in, PW);
		}
		assertEquals(Collections.list(ks.aliases()).toString(), 3, ks.size());
		assertTrue(ks.containsAlias("aes") && ks.isKeyEntry("rsa") && !ks.isCertificateEntry("soft"));
		Key a = ks.getKey("aes", null), s = ks.getKey("soft", null), r = ks.getKey("rsa", null);
		assertTrue(a instanceof KMRijndaelKey && s instanceof KMRijndaelKey && r instanceof KMRSAPrivateKey);
		assertArrayEquals(DATA, crypt(Cipher.DECRYPT_MODE, a, byAes, P));
		assertArrayEquals(DATA, crypt(Cipher.DECRYPT_MODE, s, bySoft, P));
		rc = Cipher.getInstance("RSA", P);
		rc.init(Cipher.DECRYPT_MODE, r);
		assertArrayEquals(DATA, rc.doFinal(byRsa));
		// A signature by the module key must verify with SunRsaSign against the stored
		// certificate's public key.
		Signature sig = Signature.getInstance("SHA256withRSA", P);
		sig.initSign((PrivateKey) r);
		sig.update(DATA);
		byte[] signature = sig.sign();
		sig = Signature.getInstance("SHA256withRSA", "SunRsaSign");
		sig.initVerify(cert);
		sig.update(DATA);
		assertTrue(sig.verify(signature));
		assertEquals(cert, ks.getCertificate("rsa"));
		assertArrayEquals(new Certificate[] {cert}, ks.getCertificateChain("rsa"));
		assertNull(ks.getCertificateChain("aes"));
		assertEquals("rsa", ks.getCertificateAlias(cert));
		assertFalse(ks.getCreationDate("aes").after(new Date()));

		ks.setCertificateEntry("ca", softCert);
		assertTrue(ks.isCertificateEntry("ca") && !ks.isKeyEntry("ca"));
		assertEquals(softCert, ks.getCertificate("ca"));
		assertNull(ks.getKey("ca", null));
		// Deleting the alias also removes the key from the world, found by its app name and ident.
		com.solrilor.km.nfkm.Key record = ((KMKey) a).getKey();
		assertNotNull(solriLorKM.getSW().getKey(record.getAppName(), record.getIdent()));
		ks.deleteEntry("aes");
		assertNull(solriLorKM.getSW().getKey(record.getAppName(), record.getIdent()));
		assertFalse(ks.containsAlias("aes"));
		assertNull(ks.getKey("nosuch", null));
		assertNull(ks.getCertificate("nosuch"));
		assertNull(ks.getCreationDate("nosuch"));
		try {
			// RC2 has no import into the world, so setKeyEntry refuses it with a KeyStoreException
			// naming the type.
			ks.setKeyEntry("rc2", new SecretKeySpec(new byte[16], "RC2"), null, null);
			fail("imported");
		} catch (KeyStoreException e) {
			assertEquals("Unable to import a key of type RC2", e.getMessage());
		}
		f.delete();
	}

	/**
	 * ECB needs no IV, so ciphertext from one provider decrypts under another with no parameters
	 * passed.
	 */
	private static byte[] crypt(int mode, Key k, byte[] in, String provider) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding", provider);
		c.init(mode, k);
		return c.doFinal(in);
	}

	@Test
	public void jksIsTheOtherProvidersJks() throws Exception {
		KeyStore ks = store("JKS");
		// The JKS instance reports P as its provider even though SUN's JKS does the work, as the
		// removal below shows.
		assertEquals(P, ks.getProvider().getName());
		ks.setKeyEntry("key", soft.getPrivate(), "key pass".toCharArray(), new Certificate[] {softCert});
		ks.setCertificateEntry("ca", softCert);
		ks = reload(ks, PW, PW);
		assertEquals(soft.getPrivate(), ks.getKey("key", "key pass".toCharArray()));
		assertEquals(softCert, ks.getCertificateChain("key")[0]);
		assertTrue(ks.isCertificateEntry("ca") && ks.isKeyEntry("key") && ks.size() == 2);

		Provider sun = Security.getProvider("SUN");
		// With SUN gone, asking P for JKS fails, since it has no provider to hand the type to.
		Security.removeProvider("SUN");
		try {
			store("JKS");
			fail("loaded");
		} catch (NoSuchAlgorithmException e) {
			assertEquals("Cannot find alternative provider having algorithm: KeyStore.JKS", e.getMessage());
		} finally {
			Security.insertProviderAt(sun, 1);
		}
	}

	@Test
	public void rulesOfBothStores() throws Exception {
		SecretKey aes = KeyGenerator.getInstance("AES", P).generateKey();
		for (String type : new String[] {"solriLor.sworld", "JKS"}) {
			KeyStore ks = store(type);
			// alias case: aliases match whatever their case, and are kept in lower case
			ks.setCertificateEntry("MixedCase", softCert);
			assertTrue(type, ks.containsAlias("MIXEDCASE"));
			assertEquals(type, Collections.singletonList("mixedcase"), Collections.list(ks.aliases()));
			// entry kinds: a key entry is not overwritten by a certificate
			ks.setKeyEntry("key", soft.getPrivate(), PW, new Certificate[] {softCert});
			try {
				// KEY differs from key only in case, so this targets the existing key entry.
				ks.setCertificateEntry("KEY", softCert);
				fail(type);
			} catch (KeyStoreException e) {
				assertTrue(type, ks.isKeyEntry("key"));
			}
			// passwords: the store password checks the stream; none given, nothing is checked
			try {
				reload(ks, PW, "wrong".toCharArray());
				fail(type);
			} catch (IOException e) {
			}
			// A null load password skips the check, and both entries, the certificate and the key,
			// come back.
			assertEquals(type, 2, reload(ks, PW, null).size());
		}

		// sworld: keys of any kind, no key password; JKS: private keys only, under their password,
		// from their encoded form (a KM key's material never leaves the module)
		KeyStore sworld = store("solriLor.sworld"), jks = store("JKS");
		sworld.setKeyEntry("aes", aes, null, null);
		// The same object comes back and the password is ignored, since sworld keys need none.
		assertSame(aes, sworld.getKey("aes", "anything".toCharArray()));
		assertTrue(sworld.getKey("soft", null) == null && !sworld.isKeyEntry("soft"));
		try {
			jks.setKeyEntry("aes", aes, PW, null);
			fail("secret key in JKS");
		} catch (KeyStoreException e) {
		}
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", P);
		g.initialize(1024);
		KeyPair km = g.generateKeyPair();
		try {
			jks.setKeyEntry("km", km.getPrivate(), PW, new Certificate[] {cert(km.getPublic(), km.getPrivate(), P)});
			fail("KM key in JKS");
		} catch (KeyStoreException e) {
		}
		jks.setKeyEntry("key", soft.getPrivate(), PW, new Certificate[] {softCert});
		try {
			// The JKS key was stored under PW, so any other password fails to recover it.
			jks.getKey("key", "wrong".toCharArray());
			fail("wrong key password");
		} catch (UnrecoverableKeyException e) {
		}
	}
}
