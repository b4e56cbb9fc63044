/*
 * Checks the provider's KeyFactory for RSA, DSA, DH, ECDSA and ECDH. Encoded and
 * algorithm-specific specs must become provider keys whose encodings match the JDK keys they came
 * from, and getKeySpec must return specs the JDK accepts. The shared cases table, built once,
 * drives both that round trip and the wrap and unwrap test. Other tests cover curve OID parsing,
 * refusal of a foreign algorithm or an unknown curve, and the legacy "PKCS8" format name switch.
 */
package com.solrilor.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrilor.km.nfkm.TestCallBack;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyFactoryTest {
    /** Our factory, the JDK's, a JDK key pair, the algorithm's own public and private spec classes. */
    private static Object[][] cases;

    @BeforeClass
    public static void start() throws Exception {
        TestCallBack.fresh();
        TestCallBack.provider();
        // the device keeps p and g of a DH key, not the private value length the JDK adds
        KeyPair dh = pair("DH", 2048);
        KeyFactory f = KeyFactory.getInstance("DH");
        // Rebuilding both DH keys from their specs drops that extra length, so the encodings
        // compared later match what the device can return.
        dh = new KeyPair(f.generatePublic(f.getKeySpec(dh.getPublic(), DHPublicKeySpec.class)),
            f.generatePrivate(f.getKeySpec(dh.getPrivate(), DHPrivateKeySpec.class)));
        // Rows 0 and 2 must stay RSA and DH, because refusals and oldEncodingName index them
        // directly; the two EC rows use 384-bit and 521-bit curves.
        cases = new Object[][] {
            { "RSA", "RSA", pair("RSA", 2048), RSAPublicKeySpec.class, RSAPrivateCrtKeySpec.class },
            { "DSA", "DSA", pair("DSA", 2048), DSAPublicKeySpec.class, DSAPrivateKeySpec.class },
            { "DH", "DH", dh, DHPublicKeySpec.class, DHPrivateKeySpec.class },
            { "ECDSA", "EC", pair("EC", 384), ECPublicKeySpec.class, ECPrivateKeySpec.class },
            { "ECDH", "EC", pair("EC", 521), ECPublicKeySpec.class, ECPrivateKeySpec.class },
        };
    }

    private static KeyPair pair(String alg, int size) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
        g.initialize(size);
        return g.generateKeyPair();
    }

    /** Encoded and own specs give keys on the device equal to the input; getKeySpec turns them back. */
    @Test
    @SuppressWarnings("unchecked")
    public void generateAndGetKeySpec() throws Exception {
        for (Object[] c : cases) {
            // c[0] names the algorithm for the provider and c[1] for the JDK; ECDSA and ECDH both
            // map to the JDK's EC.
            KeyFactory ours = KeyFactory.getInstance((String) c[0], "solriLorKM");
            KeyFactory jdk = KeyFactory.getInstance((String) c[1]);
            byte[] pubEnc = ((KeyPair) c[2]).getPublic().getEncoded();
            byte[] privEnc = ((KeyPair) c[2]).getPrivate().getEncoded();
            PublicKey pub = ours.generatePublic(new X509EncodedKeySpec(pubEnc));
            PrivateKey priv = ours.generatePrivate(new PKCS8EncodedKeySpec(privEnc));
            // Both generated keys are provider keys, not JDK ones.
            assertTrue(pub instanceof CoreKey && priv instanceof CoreKey);
            assertEquals("X.509", pub.getFormat());
            assertEquals("PKCS#8", priv.getFormat());
            assertArrayEquals(pubEnc, pub.getEncoded());
            assertArrayEquals(privEnc, priv.getEncoded());
            // the getters (the RSA private exponent through BignumOp) give the input key back
            KeySpec pubSpec = ours.getKeySpec(pub, (Class<KeySpec>) c[3]);
            KeySpec privSpec = ours.getKeySpec(priv, (Class<KeySpec>) c[4]);
            // Feeding the returned specs to the JDK factory and to ours must reproduce the
            // original encodings, so no key component was lost.
            assertArrayEquals(pubEnc, jdk.generatePublic(pubSpec).getEncoded());
            assertArrayEquals(privEnc, jdk.generatePrivate(privSpec).getEncoded());
            assertArrayEquals(pubEnc, ours.generatePublic(pubSpec).getEncoded());
            assertArrayEquals(privEnc, ours.generatePrivate(privSpec).getEncoded());
            try {
                // Asking for a private spec class from a public key is refused, and so is passing
                // a private spec to generatePublic.
                ours.getKeySpec(pub, (Class<KeySpec>) c[4]);
                fail();
            } catch (InvalidKeySpecException e) {
            }
            try {
                ours.generatePublic(privSpec);
                fail();
            } catch (InvalidKeySpecException e) {
            }
        }
    }

    @Test
    public void curveOidReadFromDerIsTheOneNamed() throws Exception {
        // derOid returns the full DER form, tag byte first.
        byte[] der = Asn1.derOid("1.2.840.10045.3.1.7");
        ByteArrayInputStream in = new ByteArrayInputStream(der);
        in.read(); // the OID tag
        // The constructor gets the stream positioned after the tag, yet getEncoded must rebuild
        // the same bytes, tag included.
        nCObjectIdentifier read = new nCObjectIdentifier(in);
        assertTrue(read.equals(new nCObjectIdentifier("1.2.840.10045.3.1.7")));
        assertArrayEquals(der, read.getEncoded());
    }

    /** An encoding of another algorithm, and a curve the device does not know, are refused. */
    @Test
    public void refusals() throws Exception {
        // A DH public key's X.509 encoding, fed below to the RSA factory.
        X509EncodedKeySpec dh = new X509EncodedKeySpec(((KeyPair) cases[2][2]).getPublic().getEncoded());
        try {
            KeyFactory.getInstance("RSA", "solriLorKM").generatePublic(dh);
            fail();
        } catch (InvalidKeySpecException e) {
            // The message names the expected algorithm identifier first and the one found in the
            // encoding second.
            assertEquals("Expected a key of algorithm 1.2.840.113549.1.1.1, not 1.2.840.113549.1.3.1", e.getMessage());
        }
        AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
        ap.init(new ECGenParameterSpec("brainpoolP256r1"));
        ECParameterSpec bp = ap.getParameterSpec(ECParameterSpec.class);
        try {
            // The curve's generator serves as a valid public point, so the curve is the only
            // reason left for refusal.
            KeyFactory.getInstance("ECDSA", "solriLorKM").generatePublic(new ECPublicKeySpec(bp.getGenerator(), bp));
            fail();
        } catch (InvalidKeySpecException e) {
            assertEquals("Unsupported curve 1.3.36.3.3.2.8.1.1.7", e.getMessage());
        }
    }

    /** Private keys wrapped by a provider cipher unwrap to equal keys on the device; public keys are refused. */
    @Test
    public void wrapUnwrap() throws Exception {
        Cipher w = Cipher.getInstance("AES/ECB/PKCS5Padding", "solriLorKM");
        SecretKeySpec k = new SecretKeySpec(new byte[16], "AES");
        for (Object[] c : cases) {
            PrivateKey priv = ((KeyPair) c[2]).getPrivate();
            // The cipher is re-initialised before each wrap and each unwrap because it switches
            // mode.
            w.init(Cipher.WRAP_MODE, k);
            byte[] wrapped = w.wrap(priv);
            w.init(Cipher.UNWRAP_MODE, k);
            Key back = w.unwrap(wrapped, (String) c[0], Cipher.PRIVATE_KEY);
            assertTrue(back instanceof CoreKey);
            // Unwrapped private keys come back as provider keys with the same PKCS#8 encoding.
            assertArrayEquals(priv.getEncoded(), back.getEncoded());
        }
        w.init(Cipher.WRAP_MODE, k);
        // Wrapping a public key succeeds; only unwrapping it as a public key is refused.
        byte[] wrapped = w.wrap(((KeyPair) cases[0][2]).getPublic());
        w.init(Cipher.UNWRAP_MODE, k);
        try {
            w.unwrap(wrapped, "RSA", Cipher.PUBLIC_KEY);
            fail();
        } catch (InvalidKeyException e) {
            assertEquals("Unwrapping public keys is not supported", e.getMessage());
        }
    }

    @Test
    public void oldEncodingName() throws Exception {
        Field set = Utils.class.getDeclaredField("oldEncodingNameSet");
        set.setAccessible(true);
        System.setProperty("oldEncodingName", "true");
        // The flag is reset to false here and again in finally, bracketing the property this test
        // sets and clears.
        set.set(null, Boolean.FALSE);
        try {
            // With the property true, private keys report "PKCS8" instead of the "PKCS#8" seen in
            // generateAndGetKeySpec.
            assertEquals("PKCS8", KeyFactory.getInstance("RSA", "solriLorKM").generatePrivate(
                new PKCS8EncodedKeySpec(((KeyPair) cases[0][2]).getPrivate().getEncoded())).getFormat());
        } finally {
            // Clearing both the property and the flag keeps later tests in this JVM on the default
            // name.
            System.clearProperty("oldEncodingName");
            set.set(null, Boolean.FALSE);
        }
    }
}
