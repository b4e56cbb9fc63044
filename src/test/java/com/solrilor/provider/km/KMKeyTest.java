/*
 * Generates keys inside a security world through solriLorKM and checks what comes out. The class
 * setup builds the world, sets the protect property to module and installs the provider. The
 * GENERATORS table drives one loop over the secret-key generators, checking each key's class, size
 * and module protection and then using it in a MAC or cipher; further tests cover a refused key
 * size, key pairs for RSA, DSA, ECDSA, DH and ECDH, and the refusal to export or wrap these keys.
 */
package com.solrilor.provider.km;

import static org.junit.Assert.*;

import com.solrilor.km.nfkm.TestCallBack;
import com.solrilor.provider.nCKey;
import com.solrilor.provider.nCSecurityException;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;

import org.junit.BeforeClass;
import org.junit.Test;

/** Keys made in a world (one admin card, module protection) by the provider's generators. */
public class KMKeyTest {
	static final String P = "solriLorKM";
	static final byte[] DATA = "one line of plain text".getBytes();

	@BeforeClass
	public static void world() throws Exception {
		TestCallBack.fresh();
		TestCallBack.world(0);
		// Every generated key is later checked for module protection.
		System.setProperty("protect", "module");
		TestCallBack.provider();
	}

	// name, init size (0: none), key bits, KM class, the cipher or MAC using the key
	static final String[] GENERATORS = {
		"DESede 0 192 KMDESedeKey DESede/CBC/PKCS5Padding", "TripleDES 0 192 KMDESedeKey DESede/ECB/PKCS5Padding",
		"Triple-DES 0 192 KMDESedeKey DESede", "DES3 0 192 KMDESedeKey DESede", "1.2.840.113549.3.7 0 192 KMDESedeKey DESede",
		"Rijndael 256 256 KMRijndaelKey AES/CBC/PKCS5Padding", "AES 0 128 KMRijndaelKey Rijndael/ECB/PKCS5Padding",
		"DES 0 64 KMDESKey DES/ECB/PKCS5Padding", "1.3.14.3.2.7 0 64 KMDESKey DES", "DES2 0 128 KMDES2Key DES2/ECB/PKCS5Padding",
		"CAST 0 128 KMCASTKey CAST/ECB/PKCS5Padding", "CAST128 80 80 KMCASTKey CAST", "CAST5 0 128 KMCASTKey CAST",
		"CAST256 0 256 KMCAST256Key CAST256/ECB/PKCS5Padding", "CAST6 128 128 KMCAST256Key CAST256",
		"Blowfish 256 256 KMBlowfishKey Blowfish/ECB/PKCS5Padding", "Serpent 192 192 KMSerpentKey Serpent/ECB/PKCS5Padding",
		"Twofish 0 128 KMTwofishKey Twofish/ECB/PKCS5Padding", "ArcFour 0 128 KMArcFourKey ArcFour",
		"RC4 40 40 KMArcFourKey ArcFour", "1.2.840.113549.3.4 0 128 KMArcFourKey RC4",
		"HmacSHA1 0 160 KMHmacSHA1Key HmacSHA1", "HmacMD5 0 128 KMHmacMD5Key HmacMD5", "HmacTiger 0 192 KMHmacTigerKey HmacTiger",
		"HmacRIPEMD160 0 160 KMHmacRIPEMD160Key HmacRIPEMD160", "HmacSHA224 0 224 KMHmacSHA224Key HmacSHA224",
		"HmacSHA256 512 512 KMHmacSHA256Key HmacSHA256", "HmacSHA384 0 384 KMHmacSHA384Key HmacSHA384",
		"HmacSHA512 0 512 KMHmacSHA512Key HmacSHA512"};

	@Test
	public void eachKeyGeneratorMakesAUsableKMKey() throws Exception {
		for (String row : GENERATORS) {
			// Rows split on single spaces into five fields, so no field may hold a space; for
			// CAST128 80 80 KMCASTKey CAST, init(80) must give an 80-bit KMCASTKey used by the
			// CAST cipher.
			String[] f = row.split(" ");
			KeyGenerator g = KeyGenerator.getInstance(f[0], P);
			// 0 keeps the generator's default size, as in AES 0 128, which expects 128 bits.
			if (!f[1].equals("0"))
				g.init(Integer.parseInt(f[1]));
			SecretKey k = g.generateKey();
			assertEquals(row, f[3], k.getClass().getSimpleName());
			// getKMClass must map the key to its own class.
			assertSame(row, k.getClass(), solriLorKM.getKMClass(k));
			assertEquals(row, Integer.parseInt(f[2]), ((nCKey) k).getKeySize());
			assertTrue(row, ((KMKey) k).getKey().isModuleProtected());
			if (f[4].startsWith("Hmac")) {
				Mac m = Mac.getInstance(f[4], P);
				m.init(k);
				byte[] mac = m.doFinal(DATA);
				assertEquals(row, m.getMacLength(), mac.length);
				// The MAC has the advertised length and is the same on a second run over the same
				// data.
				assertArrayEquals(row, mac, m.doFinal(DATA));
			} else {
				Cipher c = Cipher.getInstance(f[4], P);
				c.init(Cipher.ENCRYPT_MODE, k);
				byte[] ct = c.doFinal(DATA);
				assertFalse(row, Arrays.equals(DATA, ct));
				// getParameters carries any IV the cipher made while encrypting, so decryption
				// starts from the same one.
				c.init(Cipher.DECRYPT_MODE, k, c.getParameters());
				assertArrayEquals(row, DATA, c.doFinal(ct));
			}
		}
	}

	@Test
	public void aSizeTheDeviceCannotMakeIsRefused() throws Exception {
		KeyGenerator g = KeyGenerator.getInstance("AES", P);
		// 100 bits is a size the device refuses, so generateKey must fail with an InvalidParameter
		// transact error.
		g.init(100);
		try {
			g.generateKey();
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error in transact: InvalidParameter"));
		}
	}

	@Test
	public void keyPairsServeTheRsaCipherSignaturesAndAgreements() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", P);
		g.initialize(1024);
		KeyPair rsa = g.generateKeyPair();
		assertTrue(rsa.getPublic() instanceof KMRSAPublicKey && rsa.getPrivate() instanceof KMRSAPrivateKey);
		// A 1024-bit request must give a 1024-bit modulus.
		assertEquals(1024, ((RSAPublicKey) rsa.getPublic()).getModulus().bitLength());
		Cipher c = Cipher.getInstance("RSA", P);
		c.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
		byte[] ct = c.doFinal(DATA);
		c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
		assertArrayEquals(DATA, c.doFinal(ct));
		sign("SHA256withRSA", rsa);

		KeyPairGenerator jdk = KeyPairGenerator.getInstance("DSA", "SUN");
		jdk.initialize(1024);
		g = KeyPairGenerator.getInstance("DSA", P);
		// DSA domain parameters come from a SUN generator and are passed to ours.
		DSAParams d = ((DSAPrivateKey) jdk.generateKeyPair().getPrivate()).getParams();
		g.initialize(new DSAParameterSpec(d.getP(), d.getQ(), d.getG()));
		sign("SHA1withDSA", g.generateKeyPair());
		g = KeyPairGenerator.getInstance("ECDSA", P);
		g.initialize(new ECGenParameterSpec("NIST P-256"));
		KeyPair ec = g.generateKeyPair();
		assertEquals(KMECDSAPrivateKey.class, ec.getPrivate().getClass());
		sign("SHA256withECDSA", ec);

		jdk = KeyPairGenerator.getInstance("DH", "SunJCE");
		jdk.initialize(1024);
		g = KeyPairGenerator.getInstance("DH", P);
		// Likewise the DH parameters come from SunJCE, and both parties share them.
		g.initialize(((DHPrivateKey) jdk.generateKeyPair().getPrivate()).getParams());
		agree("DH", g.generateKeyPair(), g.generateKeyPair());
		g = KeyPairGenerator.getInstance("ECDH", P);
		g.initialize(new ECGenParameterSpec("secp384r1"));
		KeyPair a = g.generateKeyPair();
		assertEquals(KMECDHPublicKey.class, a.getPublic().getClass());
		agree("ECDH", a, g.generateKeyPair());
	}

	/**
	 * Signs DATA and verifies with the same Signature object, which each init resets.
	 */
	private static void sign(String alg, KeyPair kp) throws Exception {
		Signature s = Signature.getInstance(alg, P);
		s.initSign(kp.getPrivate());
		s.update(DATA);
		byte[] sig = s.sign();
		s.initVerify(kp.getPublic());
		s.update(DATA);
		assertTrue(alg, s.verify(sig));
	}

	/**
	 * Computes the secret as a with b's public key and as b with a's on one KeyAgreement; the two
	 * must match.
	 */
	private static void agree(String alg, KeyPair a, KeyPair b) throws Exception {
		KeyAgreement ka = KeyAgreement.getInstance(alg, P);
		ka.init(a.getPrivate());
		ka.doPhase(b.getPublic(), true);
		byte[] ab = ka.generateSecret();
		ka.init(b.getPrivate());
		ka.doPhase(a.getPublic(), true);
		assertArrayEquals(alg, ab, ka.generateSecret());
	}

	@Test
	public void encodingFollowsPermissionsAndWrappingIsRefused() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("ECDSA", P);
		// No initialize call, so the generator's default parameters apply.
		KeyPair kp = g.generateKeyPair();
		assertEquals("X.509", kp.getPublic().getFormat());
		KeyFactory f = KeyFactory.getInstance("EC", "SunEC");
		// The public key's X.509 encoding must decode through SunEC to an equal key.
		assertEquals(f.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded())), kp.getPublic());
		SecretKey aes = KeyGenerator.getInstance("AES", P).generateKey();
		for (Key k : new Key[] {kp.getPrivate(), aes}) {
			// Private and secret material has format None, and getEncoded throws instead of
			// exporting it.
			assertEquals("None", k.getFormat());
			try {
				k.getEncoded();
				fail("exported");
			} catch (nCSecurityException e) {
				assertEquals("The key material is not exportable outside of the HSM", e.getMessage());
			}
		}
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding", P);
		c.init(Cipher.WRAP_MODE, aes);
		try {
			// Wrapping one device key under another must be refused.
			c.wrap(KeyGenerator.getInstance("DES2", P).generateKey());
			fail("wrapped");
		} catch (java.security.InvalidKeyException e) {
			assertEquals("Key wrapping is not supported for hardware protected keys.", e.getMessage());
		}
	}
}
