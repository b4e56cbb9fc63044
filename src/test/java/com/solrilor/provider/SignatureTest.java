/*
 * Tests the solriLorKM signature services against software keys made once per class. keys picks
 * the RSA, DSA or EC pair from the ending of an algorithm name. Every registered signature name
 * and alias must sign, verify, reject a changed message or signature, and agree with BouncyCastle
 * both ways. Other tests recover the signed PKCS#1 bytes with a raw RSA cipher, cross-check PSS
 * with the JDK, and expect keys of the wrong type to be refused.
 */
package com.solrilor.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrilor.km.nfkm.TestCallBack;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignatureTest {
    static final Provider BC = new BouncyCastleProvider();
    static KeyPair rsa, dsa, ec;
    static final byte[] MSG = "a message to sign, forty bytes or so....".getBytes();

    @BeforeClass
    public static void start() throws Exception {
        TestCallBack.fresh();
        TestCallBack.provider();
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        rsa = g.generateKeyPair();
        g = KeyPairGenerator.getInstance("DSA");
        g.initialize(1024);
        dsa = g.generateKeyPair();
        // EC pairs come from BouncyCastle on secp256r1; the RSA and DSA pairs come from whichever
        // installed provider answers first.
        g = KeyPairGenerator.getInstance("ECDSA", BC);
        g.initialize(new ECGenParameterSpec("secp256r1"));
        ec = g.generateKeyPair();
    }

    static KeyPair keys(String alg) {
        // ECDSA is tested first because it also ends with DSA: SHA256withECDSA gives ec,
        // SHA1withDSA gives dsa, anything else rsa.
        return alg.endsWith("ECDSA") ? ec : alg.endsWith("DSA") ? dsa : rsa;
    }

    static byte[] sign(Signature s, Key k, byte[] msg) throws Exception {
        s.initSign((PrivateKey) k);
        s.update(msg);
        return s.sign();
    }

    /**
     * Each init resets the Signature, so one instance serves sign and several verify calls in
     * turn.
     */
    static boolean verify(Signature s, Key k, byte[] msg, byte[] sig) throws Exception {
        s.initVerify((PublicKey) k);
        s.update(msg);
        return s.verify(sig);
    }

    @Test
    public void everyNameAndAliasSignsAndVerifies() throws Exception {
        Provider p = Security.getProvider("solriLorKM");
        ArrayList<String> names = new ArrayList<String>();
        for (Object o : p.keySet()) {
            String k = (String) o;
            // "Signature." is ten characters, so for Alg.Alias.Signature.SHA256withRSA the index
            // 10 plus 10 gives 20 and the name SHA256withRSA; aliases and real names land in one
            // list.
            if (k.startsWith("Signature.") || k.startsWith("Alg.Alias.Signature."))
                names.add(k.substring(k.indexOf("Signature.") + 10));
        }
        // Guards against the loop passing trivially when few services are registered.
        assertTrue(names.size() > 60);
        for (String name : names) {
            // An alias resolves to its service's real algorithm, which decides the key pair and
            // the BouncyCastle reference.
            String alg = p.getService("Signature", name).getAlgorithm();
            KeyPair kp = keys(alg);
            Signature s = Signature.getInstance(name, p);
            byte[] sig = sign(s, kp.getPrivate(), MSG);
            assertTrue(name, verify(s, kp.getPublic(), MSG, sig));
            assertFalse(name, verify(s, kp.getPublic(), "another message".getBytes(), sig));
            byte[] bad = sig.clone();
            // Flipping the lowest bit of the middle byte, index 128 for a 2048-bit RSA signature,
            // must make verification fail.
            bad[bad.length / 2] ^= 1;
            assertFalse(name, verify(s, kp.getPublic(), MSG, bad));
            // This name gets no BouncyCastle cross-check here; its output is checked byte for byte
            // in the PKCS#1 test.
            if (alg.equals("MD5andSHA1withRSA"))
                continue;
            Signature ref = Signature.getInstance(alg, BC);
            assertTrue(name, verify(ref, kp.getPublic(), MSG, sig));
            assertTrue(name, verify(s, kp.getPublic(), MSG, sign(ref, kp.getPrivate(), MSG)));
        }
    }

    static byte[] digestInfo(String oid, byte[] hash) throws Exception {
        // Builds the DER DigestInfo with a NULL parameter, the structure PKCS#1 v1.5 signs around
        // the hash.
        return new DigestInfo(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), DERNull.INSTANCE), hash).getEncoded();
    }

    @Test
    public void pkcs1SignsTheDigestInfoOrTheGivenBytes() throws Exception {
        String[][] table = { { "MD5", "1.2.840.113549.2.5" }, { "SHA1", "1.3.14.3.2.26" },
            { "SHA224", "2.16.840.1.101.3.4.2.4" }, { "SHA256", "2.16.840.1.101.3.4.2.1" },
            { "SHA384", "2.16.840.1.101.3.4.2.2" }, { "SHA512", "2.16.840.1.101.3.4.2.3" },
            { "RIPEMD160", "1.3.36.3.2.1" } };
        Cipher raw = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        // Decrypting with the public key undoes the RSA private operation and strips the type-1
        // padding, leaving the exact bytes that were signed.
        raw.init(Cipher.DECRYPT_MODE, rsa.getPublic());
        for (String[] t : table) {
            byte[] sig = sign(Signature.getInstance(t[0] + "withRSA", "solriLorKM"), rsa.getPrivate(), MSG);
            byte[] hash = MessageDigest.getInstance(t[0], BC).digest(MSG);
            assertArrayEquals(t[0], digestInfo(t[1], hash), raw.doFinal(sig));
        }
        // NONEwithRSA signs a given DigestInfo: the same signature as SHA256withRSA.
        byte[] info = digestInfo("2.16.840.1.101.3.4.2.1", MessageDigest.getInstance("SHA-256").digest(MSG));
        assertArrayEquals(sign(Signature.getInstance("SHA256withRSA", "SunRsaSign"), rsa.getPrivate(), MSG),
            sign(Signature.getInstance("NONEwithRSA", "solriLorKM"), rsa.getPrivate(), info));
        // TLS 1.0: MD5 || SHA-1, no DigestInfo.
        byte[] tls = raw.doFinal(sign(Signature.getInstance("MD5andSHA1withRSA", "solriLorKM"), rsa.getPrivate(), MSG));
        // 36 bytes: the 16-byte MD5 hash followed by the 20-byte SHA-1 hash.
        byte[] both = new byte[36];
        System.arraycopy(MessageDigest.getInstance("MD5").digest(MSG), 0, both, 0, 16);
        System.arraycopy(MessageDigest.getInstance("SHA-1").digest(MSG), 0, both, 16, 20);
        assertArrayEquals(both, tls);
    }

    @Test
    public void pssSaltIsTheDigestLengthAndMgf1UsesTheSameDigest() throws Exception {
        String[] digests = { "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };
        for (String d : digests) {
            Signature ours = Signature.getInstance(d.replace("-", "") + "withRSAandMGF1", "solriLorKM");
            Signature jdk = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
            // Salt length equals the digest length, for example 32 bytes for SHA-256, with trailer
            // field 1 and MGF1 over the same digest.
            jdk.setParameter(new PSSParameterSpec(d, "MGF1", new MGF1ParameterSpec(d),
                MessageDigest.getInstance(d).getDigestLength(), 1));
            assertTrue(d, verify(jdk, rsa.getPublic(), MSG, sign(ours, rsa.getPrivate(), MSG)));
            // Each side must accept the other's signature, so our salt and MGF1 choice agree with
            // these parameters.
            assertTrue(d, verify(ours, rsa.getPublic(), MSG, sign(jdk, rsa.getPrivate(), MSG)));
        }
    }

    @Test
    public void aKeyOfAnotherTypeIsRefused() throws Exception {
        // Each algorithm is paired with a key pair of the wrong type.
        Object[][] table = { { "SHA256withRSA", dsa }, { "SHA1withDSA", rsa }, { "SHA256withECDSA", rsa } };
        for (Object[] t : table) {
            Signature s = Signature.getInstance((String) t[0], "solriLorKM");
            try {
                s.initSign(((KeyPair) t[1]).getPrivate());
                // fail throws AssertionError, which the InvalidKeyException catch does not take,
                // so an accepted key fails the test.
                fail((String) t[0]);
            } catch (InvalidKeyException e) {
            }
            try {
                s.initVerify(((KeyPair) t[1]).getPublic());
                fail((String) t[0]);
            } catch (InvalidKeyException e) {
            }
        }
    }
}
