/*
 * Checks the provider's RSA cipher against SunJCE for each padding, in both directions with one
 * 2048-bit key pair. It then checks that oversized OAEP input and a key used in the wrong role are
 * refused.
 */
package com.solrilor.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrilor.km.nfkm.TestCallBack;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.BeforeClass;
import org.junit.Test;

public class RsaCipherTest {
    private static KeyPair kp;

    @BeforeClass
    public static void start() throws Exception {
        TestCallBack.fresh();
        TestCallBack.provider();
        // The pair comes from the JDK, so the provider must accept foreign RSA keys for both
        // encryption and decryption.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        g.initialize(2048);
        kp = g.generateKeyPair();
    }

    /** Each padding, both ways against SunJCE (SHA-2 OAEP with MGF1 on the same hash). */
    @Test
    public void eachPaddingAgainstSunJCE() throws Exception {
        String[] pads = { "PKCS1Padding", "OAEPPadding", "OAEPWithSHA-1AndMGF1Padding", "OAEPWithSHA-224AndMGF1Padding",
            "OAEPWithSHA-256AndMGF1Padding", "OAEPWithSHA-384AndMGF1Padding", "OAEPWithSHA-512AndMGF1Padding", "NoPadding" };
        // Parallel to pads: a hash means an OAEP mode on SunJCE's side, while null means SunJCE
        // uses the same padding name.
        String[] hashes = { null, "SHA-1", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", null };
        byte[] data = "attack at dawn".getBytes("UTF-8");
        for (int i = 0; i < pads.length; i++) {
            Cipher ours = Cipher.getInstance("RSA/ECB/" + pads[i], "solriLorKM");
            // SunJCE gets plain OAEPPadding with an explicit spec, so its MGF1 hash matches the
            // digest, as the provider's named modes expect.
            Cipher sun = Cipher.getInstance("RSA/ECB/" + (hashes[i] == null ? pads[i] : "OAEPPadding"), "SunJCE");
            OAEPParameterSpec spec = hashes[i] == null ? null
                : new OAEPParameterSpec(hashes[i], "MGF1", new MGF1ParameterSpec(hashes[i]), PSource.PSpecified.DEFAULT);
            ours.init(Cipher.ENCRYPT_MODE, kp.getPublic());
            sun.init(Cipher.DECRYPT_MODE, kp.getPrivate(), spec);
            byte[] ct = ours.doFinal(data);
            // Every padding yields one 256-byte block for a 2048-bit modulus.
            assertEquals(pads[i], 256, ct.length);
            byte[] pt = sun.doFinal(ct);
            // Only the trailing bytes are compared, because with NoPadding SunJCE returns the
            // whole block with the data at its end.
            assertArrayEquals(pads[i], data, Arrays.copyOfRange(pt, pt.length - data.length, pt.length));
            sun.init(Cipher.ENCRYPT_MODE, kp.getPublic(), spec);
            ours.init(Cipher.DECRYPT_MODE, kp.getPrivate());
            // In the reverse direction SunJCE encrypts with the same spec, and the provider must
            // decrypt to exactly the input.
            assertArrayEquals(pads[i], data, ours.doFinal(sun.doFinal(data)));
        }
    }

    @Test
    public void refusals() throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "solriLorKM");
        c.init(Cipher.ENCRYPT_MODE, kp.getPublic());
        try {
            // OAEP with SHA-256 on a 256-byte modulus fits at most 256 − 2×32 − 2 = 190 bytes, so
            // 191 must fail.
            c.doFinal(new byte[191]);
            fail();
        } catch (IllegalBlockSizeException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Maximum data size is: 190"));
        }
        // A private key for encryption and a public key for decryption must both be refused at
        // init.
        Object[][] wrong = { { Cipher.ENCRYPT_MODE, kp.getPrivate() }, { Cipher.DECRYPT_MODE, kp.getPublic() } };
        for (Object[] w : wrong) {
            try {
                c.init((Integer) w[0], (Key) w[1]);
                fail();
            } catch (InvalidKeyException e) {
            }
        }
    }
}
