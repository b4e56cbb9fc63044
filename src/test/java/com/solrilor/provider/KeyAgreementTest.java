/*
 * Runs DH and ECDH through the provider's KeyAgreement and compares each shared secret with what
 * SunJCE or SunEC computes for the same keys. The agree helper does one init, doPhase and
 * generateSecret round. The DH test then walks the agreement's state rules: no doPhase before
 * init, one secret per completed doPhase, and a too-short output buffer is refused.
 */
package com.solrilor.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrilor.km.nfkm.TestCallBack;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyAgreementTest {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once before all tests in the class, so both tests share one provider setup.
        TestCallBack.fresh();
        TestCallBack.provider();
    }

    private static byte[] agree(String alg, String provider, Key priv, Key pub) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance(alg, provider);
        ka.init(priv);
        ka.doPhase(pub, true);
        return ka.generateSecret();
    }

    /** Two DH parties (JDK keys, imported) reach SunJCE's secret; the secret keys work in the provider's ciphers. */
    @Test
    public void dh() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DH");
        g.initialize(2048);
        KeyPair a = g.generateKeyPair();
        // The second pair reuses the first pair's group parameters, because agreement needs both
        // keys in the same group.
        g.initialize(((DHPublicKey) a.getPublic()).getParams());
        KeyPair b = g.generateKeyPair();
        byte[] secret = agree("DH", "SunJCE", a.getPrivate(), b.getPublic());
        assertArrayEquals(secret, agree("DH", "solriLorKM", a.getPrivate(), b.getPublic()));
        // Swapping the roles of the two parties gives the same secret.
        assertArrayEquals(secret, agree("DH", "solriLorKM", b.getPrivate(), a.getPublic()));

        KeyAgreement ka = KeyAgreement.getInstance("DH", "solriLorKM");
        try {
            ka.doPhase(b.getPublic(), true);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("The KeyAgreement must be initialized first.", e.getMessage());
        }
        // init happens once; each later round only needs a new doPhase.
        ka.init(a.getPrivate());
        String[] algs = { "AES", "DESede" };
        for (String alg : algs) {
            ka.doPhase(b.getPublic(), true);
            // A typed secret comes back as a key held by the provider, not as raw bytes.
            SecretKey k = ka.generateSecret(alg);
            assertTrue(k instanceof CoreKey);
            Cipher ours = Cipher.getInstance(alg + "/ECB/NoPadding", "solriLorKM");
            ours.init(Cipher.ENCRYPT_MODE, k);
            Cipher sun = Cipher.getInstance(alg + "/ECB/NoPadding", "SunJCE");
            // The provider key must equal the leading bytes of the raw secret: 32 for AES, 24 for
            // DESede.
            sun.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(secret, alg.equals("AES") ? 32 : 24), alg));
            // Sixteen zero bytes fill one AES block or two DESede blocks, since NoPadding needs
            // whole blocks.
            assertArrayEquals(new byte[16], sun.doFinal(ours.doFinal(new byte[16])));
            try {
                // The typed generateSecret used up the finished phase, so a plain generateSecret
                // without a new doPhase is refused; this is why each loop pass starts with
                // doPhase.
                ka.generateSecret();
                fail();
            } catch (IllegalStateException e) {
                assertEquals("GenerateSecret failed. The key exchange has not yet been completed.", e.getMessage());
            }
        }
        ka.doPhase(b.getPublic(), true);
        try {
            // The 2048-bit group's secret needs 256 bytes, and starting at offset 1 leaves only
            // 255.
            ka.generateSecret(new byte[256], 1);
            fail();
        } catch (ShortBufferException e) {
            assertEquals("The sharedSecret buffer is not big enough to hold the secret.", e.getMessage());
        }
    }

    /** Two ECDH parties on secp256r1 (keys made ours by the ECDH key factory) reach SunEC's secret. */
    @Test
    public void ecdh() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair a = g.generateKeyPair();
        KeyPair b = g.generateKeyPair();
        KeyFactory kf = KeyFactory.getInstance("ECDH", "solriLorKM");
        Key ourA = kf.generatePrivate(new PKCS8EncodedKeySpec(a.getPrivate().getEncoded()));
        Key ourB = kf.generatePrivate(new PKCS8EncodedKeySpec(b.getPrivate().getEncoded()));
        Key ourPubA = kf.generatePublic(new X509EncodedKeySpec(a.getPublic().getEncoded()));
        byte[] secret = agree("ECDH", "SunEC", a.getPrivate(), b.getPublic());
        // The peer key here is still the JDK's public key, so the agreement accepts foreign public
        // keys as well as converted ones.
        assertArrayEquals(secret, agree("ECDH", "solriLorKM", ourA, b.getPublic()));
        // The ECDiffieHellman name reaches the same algorithm, this time with both keys converted
        // by the factory.
        assertArrayEquals(secret, agree("ECDiffieHellman", "solriLorKM", ourB, ourPubA));
    }
}
