/*
 * Compares the solriLorKM symmetric ciphers with BouncyCastle and SunJCE. Test data comes from
 * bytes, drawn from one fixed-seed Random shared by all tests, so values depend only on the order
 * of calls, and run pushes data through a cipher in three uneven pieces. The tests cover modes and
 * paddings in both directions, IV generation, channel release on re-init, output-buffer checks,
 * refusal messages, wrapping, secret key factories, an alias, cipher streams and the held-back
 * last block of padded decryption.
 */
package com.solrilor.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrilor.km.nfkm.TestCallBack;
import com.solrilor.nfast.hsm.Hsm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

public class SymmetricCipherTest {
    private static final String P = "solriLorKM";
    private static final Provider BC = new BouncyCastleProvider();
    /**
     * Every bytes call advances this generator, so adding a call changes all later keys, IVs and
     * data.
     */
    private static final Random RND = new Random(7);

    @BeforeClass
    public static void start() throws Exception {
        TestCallBack.fresh();
        TestCallBack.provider();
    }

    private static byte[] bytes(int n) {
        // n must be at least 1; setting the low bit makes the last byte nonzero.
        byte[] b = new byte[n];
        RND.nextBytes(b);
        b[n - 1] |= 1; // ZeroBytePadding strips trailing zeros
        return b;
    }

    /** Splits the input over several update calls, one of them above 2048 bytes. */
    private static byte[] run(Cipher c, byte[] in) throws Exception {
        // Input must be at least 2107 bytes: 7 and then 2100 go to update, the rest, possibly
        // none, to doFinal.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(c.update(in, 0, 7));
        out.write(c.update(in, 7, 2100));
        out.write(c.doFinal(in, 2107, in.length - 2107));
        return out.toByteArray();
    }

    @Test
    public void cipherModesAndPaddingsMatchReference() throws Exception {
        // our name, key algorithm, key bytes, BouncyCastle name
        String[][] algs = { { "DESede", "DESede", "24", "DESede" }, { "AES", "AES", "16", "AES" },
            { "Rijndael", "Rijndael", "32", "AES" }, { "DES", "DES", "8", "DES" }, { "DES2", "DES2", "16", "DESede" },
            { "CAST", "CAST5", "16", "CAST5" }, { "CAST256", "CAST256", "32", "CAST6" },
            { "Blowfish", "Blowfish", "16", "Blowfish" }, { "Serpent", "Serpent", "32", "Serpent" },
            { "Twofish", "Twofish", "32", "Twofish" } };
        String[] modes = { "ECB", "CBC", "CFB", "OFB", "CTR" };
        String[][] pads = { { "NoPadding", "NoPadding" }, { "PKCS5Padding", "PKCS5Padding" },
            { "ISO10126Padding", "ISO10126Padding" }, { "ISO7816Padding", "ISO7816-4Padding" },
            { "ANSIX923Padding", "X923Padding" }, { "ZeroBytePadding", "ZeroBytePadding" } };
        for (String[] a : algs) {
            byte[] k = bytes(Integer.parseInt(a[2]));
            Key key = new SecretKeySpec(k, a[1]);
            // DES2 is triple DES with K1, K2, K1
            Key ref = new SecretKeySpec(a[0].equals("DES2") ? concat(k, Arrays.copyOf(k, 8)) : k, a[3]);
            for (String m : modes) {
                for (String[] p : pads) {
                    String what = a[0] + "/" + m + "/" + p[0];
                    Cipher ours = Cipher.getInstance(what, P);
                    Cipher bc = Cipher.getInstance(a[3] + "/" + m + "/" + p[1], BC);
                    // ECB takes no IV; other modes get a random IV as long as our cipher's block,
                    // 8 or 16 bytes, shared by both sides.
                    AlgorithmParameterSpec iv = m.equals("ECB") ? null : new IvParameterSpec(bytes(ours.getBlockSize()));
                    // 3008 is a multiple of both 8 and 16, as NoPadding in ECB and CBC needs; 3001
                    // leaves a partial block for the paddings to fill, and both exceed the 2107
                    // bytes run needs.
                    byte[] data = bytes(p[0].equals("NoPadding") ? 3008 : 3001);
                    ours.init(Cipher.ENCRYPT_MODE, key, iv);
                    bc.init(Cipher.ENCRYPT_MODE, ref, iv);
                    byte[] ct = run(ours, data);
                    if (!p[0].equals("ISO10126Padding") && !p[0].equals("ANSIX923Padding")) // BC pads these at random
                        assertArrayEquals(what, bc.doFinal(data), ct);
                    // Whatever the padding, BouncyCastle must decrypt our ciphertext back to the
                    // data.
                    bc.init(Cipher.DECRYPT_MODE, ref, iv);
                    assertArrayEquals(what, data, bc.doFinal(ct));
                    // BouncyCastle is set back to encrypt, and our cipher then decrypts its output
                    // through the same split calls.
                    bc.init(Cipher.ENCRYPT_MODE, ref, iv);
                    ours.init(Cipher.DECRYPT_MODE, key, iv);
                    assertArrayEquals(what, data, run(ours, bc.doFinal(data)));
                }
            }
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void cbcEncryptionWithoutIvReturnsTheIvUsed() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(24), "DESede");
        Cipher c = Cipher.getInstance("DESedeCBC", P); // CBC/PKCS5Padding by default
        // No IV is passed, so the cipher must make one.
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] data = bytes(20);
        byte[] ct = c.doFinal(data);
        byte[] iv = c.getIV();
        // DESede's block is 8 bytes, so the generated IV is too.
        assertEquals(8, iv.length);
        assertArrayEquals(iv, c.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
        Cipher bc = Cipher.getInstance("DESede/CBC/PKCS5Padding", BC);
        bc.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        assertArrayEquals(data, bc.doFinal(ct));
        Cipher d = Cipher.getInstance("DESede/CBC/PKCS5Padding", P);
        // The AlgorithmParameters carry the generated IV to the decrypting cipher.
        d.init(Cipher.DECRYPT_MODE, key, c.getParameters());
        assertArrayEquals(data, d.doFinal(ct));
        c.init(Cipher.ENCRYPT_MODE, key);
        // A second init without an IV must pick a fresh one rather than reuse the last.
        assertFalse(Arrays.equals(iv, c.getIV()));
    }

    @Test
    public void initAgainClosesTheEarlierChannel() throws Exception {
        SecretKeySpec aes = new SecretKeySpec(bytes(16), "AES");
        // The cipher SPIs are built directly so their engineInit and fChannel are reachable from
        // this package.
        RijndaelCipher block = new RijndaelCipher();
        ArcFourCipher stream = new ArcFourCipher();
        AESWrapCipher wrap = new AESWrapCipher();
        CipherType[] all = { block, stream, wrap };
        long[] earlier = new long[3];
        // Two rounds: the first records each cipher's channel ID, the second re-inits and expects
        // the Hsm lookup of each earlier ID to give null.
        for (int i = 0; i < 2; i++) {
            block.engineInit(Cipher.ENCRYPT_MODE, aes, null);
            stream.engineInit(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(16), "RC4"), null);
            wrap.engineInit(Cipher.WRAP_MODE, aes, null);
            for (int j = 0; j < 3; j++) {
                if (i == 1)
                    assertNull(Hsm.get().get(earlier[j]));
                earlier[j] = all[j].fChannel.channelID.value;
            }
        }
    }

    @Test
    public void shortOutputIsRefusedBeforeTheInputIsTaken() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(16), "AES");
        byte[] data = bytes(17);
        Cipher sun = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
        sun.init(Cipher.ENCRYPT_MODE, key);
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding", P);
        c.init(Cipher.ENCRYPT_MODE, key);
        // 15 bytes do not fill a 16-byte AES block, so they stay buffered.
        c.update(data, 0, 15);
        byte[] ct = new byte[32];
        // 15 buffered plus 2 new bytes complete one block, which needs 16 bytes of output, so a
        // 2-byte buffer is refused.
        shortOutput(c, data, 15, 2, new byte[2], false);
        // The same update with room writes that 16-byte block, so n is 16; had the refused call
        // taken its input, the final output would not match SunJCE.
        int n = c.update(data, 15, 2, ct, 0);
        // The last byte plus PKCS5 padding makes a 16-byte block, one more than the 15-byte buffer
        // holds.
        shortOutput(c, data, 17, 0, new byte[15], true);
        c.doFinal(ct, n);
        assertArrayEquals(sun.doFinal(data), ct);
        // decrypting needs room for the ciphertext, not for a padding block more
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] pt = new byte[32];
        // 32 bytes of ciphertext into a 32-byte buffer: two blocks decrypt and the padding is
        // stripped, leaving 17.
        assertEquals(17, c.doFinal(ct, 0, 32, pt, 0));
        assertArrayEquals(data, Arrays.copyOf(pt, 17));
    }

    private static void shortOutput(Cipher c, byte[] in, int off, int len, byte[] out, boolean fin) throws Exception {
        // fail throws AssertionError, which this catch does not take, so a call that succeeds
        // fails the test; the message must match exactly.
        try {
            if (fin)
                c.doFinal(in, off, len, out, 0);
            else
                c.update(in, off, len, out, 0);
            fail();
        } catch (ShortBufferException e) {
            assertEquals("Insufficient output space for input", e.getMessage());
        }
    }

    @Test
    public void arcFourMatchesBouncyCastle() throws Exception {
        // Our provider takes the key as ArcFour while BouncyCastle gets the same bytes as RC4.
        SecretKeySpec key = new SecretKeySpec(bytes(16), "ArcFour");
        byte[] data = bytes(3000);
        Cipher c = Cipher.getInstance("RC4", P);
        c.init(Cipher.ENCRYPT_MODE, key);
        // 3000 bytes meets run's 2107-byte minimum; the stream cipher's output is as long as its
        // input.
        byte[] ct = run(c, data);
        Cipher bc = Cipher.getInstance("RC4", BC);
        bc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "RC4"));
        assertArrayEquals(bc.doFinal(data), ct);
        c.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(data, c.doFinal(ct));
    }

    @Test
    public void refusals() throws Exception {
        SecretKeySpec aes = new SecretKeySpec(bytes(16), "AES");
        // Each refusal below inits this CBC cipher in decrypt mode through refused.
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding", P);
        refused(c, new SecretKeySpec(bytes(24), "DESede"), null, "Key algorithm does not match Cipher algorithm");
        // An 8-byte IV against AES's 16-byte block.
        refused(c, aes, new IvParameterSpec(new byte[8]), "The IV must match the Cipher block size");
        // With no IV in decrypt mode CBC has nothing to start from, so a null spec is refused.
        refused(c, aes, null, "IVParameterSpec parameters must be provided in decrypt or unwrap mode");
        // ECB needs no IV, so the 15-byte key reaches the device and is refused there, hence the
        // transact error text.
        refused(Cipher.getInstance("AES/ECB/NoPadding", P), new SecretKeySpec(bytes(15), "AES"), null,
            "Error in transact: InvalidParameter: RijndaelmECBpNONE: Invalid AES key length: 15 bytes");
        String[] bad = { "AES/XYZ/NoPadding", "AES/CBC/XYZ" };
        String[] msg = { "solriLor Cipher does not supportXYZ mode", "solriLor Cipher does not support XYZ padding" };
        for (int i = 0; i < bad.length; i++) {
            try {
                Cipher.getInstance(bad[i], P);
                fail(bad[i]);
            } catch (Exception e) {
                // A bad mode surfaces as the cause of the thrown exception, a bad padding as the
                // exception itself.
                assertEquals(msg[i], (i == 0 ? e.getCause() : e).getMessage());
            }
        }
    }

    /**
     * Catching Exception still lets fail's AssertionError through; the message must match exactly.
     */
    private static void refused(Cipher c, Key key, AlgorithmParameterSpec p, String msg) {
        try {
            c.init(Cipher.DECRYPT_MODE, key, p);
            fail(msg);
        } catch (Exception e) {
            assertEquals(msg, e.getMessage());
        }
    }

    @Test
    public void wrapAndUnwrap() throws Exception {
        SecretKeySpec des3 = new SecretKeySpec(bytes(24), "DESede");
        SecretKeySpec aes = new SecretKeySpec(bytes(32), "AES");
        String[][] ciphers = { { "AES/ECB/PKCS5Padding", "AESWrap" }, { "DESede/CBC/PKCS5Padding", "DESedeWrap" } };
        // Row i pairs the wrapping key with the key it wraps: AES wraps DESede, then DESede wraps
        // AES.
        SecretKeySpec[][] keys = { { aes, des3 }, { des3, aes } };
        for (int i = 0; i < 2; i++) {
            for (String name : ciphers[i]) {
                Cipher c = Cipher.getInstance(name, P);
                c.init(Cipher.WRAP_MODE, keys[i][0]);
                byte[] wrapped = c.wrap(keys[i][1]);
                if (name.endsWith("Wrap")) { // the device's wrapping matches BouncyCastle's
                    Cipher bc = Cipher.getInstance(name, BC);
                    bc.init(Cipher.UNWRAP_MODE, keys[i][0]);
                    // SecretKeySpec equality compares algorithm and key bytes, so the unwrapped
                    // key must be identical.
                    assertEquals(keys[i][1], bc.unwrap(wrapped, keys[i][1].getAlgorithm(), Cipher.SECRET_KEY));
                }
                // getParameters passes on any IV chosen while wrapping, which the CBC cipher
                // needs.
                c.init(Cipher.UNWRAP_MODE, keys[i][0], c.getParameters());
                Key k = c.unwrap(wrapped, keys[i][1].getAlgorithm(), Cipher.SECRET_KEY);
                assertArrayEquals(keys[i][1].getEncoded(), k.getEncoded());
            }
        }
    }

    @Test
    public void secretKeyFactories() throws Exception {
        byte[] k = bytes(24);
        SecretKeyFactory des = SecretKeyFactory.getInstance("DES", P);
        SecretKey key = des.generateSecret(new DESKeySpec(k));
        // DESKeySpec takes only the first 8 of the 24 bytes.
        assertArrayEquals(Arrays.copyOf(k, 8), ((DESKeySpec) des.getKeySpec(key, DESKeySpec.class)).getKey());
        SecretKeyFactory des3 = SecretKeyFactory.getInstance("DESede", P);
        SecretKey key3 = des3.generateSecret(new DESedeKeySpec(k));
        assertArrayEquals(k, ((DESedeKeySpec) des3.getKeySpec(key3, DESedeKeySpec.class)).getKey());
        SecretKeyFactory des2 = SecretKeyFactory.getInstance("DES2", P);
        // DES2 uses a plain 16-byte SecretKeySpec both to build the key and to read it back.
        SecretKey key2 = des2.generateSecret(new SecretKeySpec(Arrays.copyOf(k, 16), "DES2"));
        assertArrayEquals(Arrays.copyOf(k, 16), ((SecretKeySpec) des2.getKeySpec(key2, SecretKeySpec.class)).getEncoded());
        SecretKey[] all = { key, key2, key3 };
        String[] names = { "DES", "DES2", "DESede" };
        for (int i = 0; i < 3; i++) {
            Cipher c = Cipher.getInstance(names[i], P);
            c.init(Cipher.ENCRYPT_MODE, all[i]);
            // 24 bytes, three 8-byte blocks, must round-trip under each default transformation.
            byte[] ct = c.doFinal(k);
            c.init(Cipher.DECRYPT_MODE, all[i]);
            assertArrayEquals(k, c.doFinal(ct));
        }
    }

    @Test
    public void cast6AliasTakesCast256Key() throws Exception {
        Cipher c = Cipher.getInstance("CAST6", P);
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(32), "CAST256"));
        // Three bytes come out as one 16-byte block, so the default transformation pads.
        assertEquals(16, c.doFinal(new byte[3]).length);
    }

    @Test
    public void streamsInPiecesMatchSunJCE() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(16), "AES");
        IvParameterSpec iv = new IvParameterSpec(bytes(16));
        byte[] data = bytes(1000);
        Cipher sun = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        sun.init(Cipher.ENCRYPT_MODE, key, iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", P);
        c.init(Cipher.ENCRYPT_MODE, key, iv);
        ByteArrayOutputStream ct = new ByteArrayOutputStream();
        CipherOutputStream out = new CipherOutputStream(ct, c);
        // Writes of 1, 15 and 984 bytes, 1000 in all; close calls doFinal, so 1008 bytes come out
        // with PKCS5 padding.
        out.write(data, 0, 1);
        out.write(data, 1, 15);
        out.write(data, 16, 984);
        out.close();
        assertArrayEquals(sun.doFinal(data), ct.toByteArray());
        c.init(Cipher.DECRYPT_MODE, key, iv);
        CipherInputStream in = new CipherInputStream(new ByteArrayInputStream(ct.toByteArray()), c);
        ByteArrayOutputStream pt = new ByteArrayOutputStream();
        byte[] piece = new byte[100];
        for (int n = in.read(piece); n >= 0; n = in.read(piece))
            pt.write(piece, 0, n);
        assertArrayEquals(data, pt.toByteArray());
        // the block the final input completes is a whole block
        c.init(Cipher.ENCRYPT_MODE, key, iv);
        c.update(data, 0, 1);
        // One buffered byte plus 15 fill a block exactly, so PKCS5 adds a whole padding block, 32
        // bytes in all; the buffer sized by getOutputSize(15) must hold them, so that size has to
        // count the buffered byte.
        assertEquals(32, c.doFinal(data, 1, 15, new byte[c.getOutputSize(15)], 0));
    }

    @Test
    public void paddingRules() throws Exception {
        // decryption with padding holds the last block back; without padding it releases it
        SecretKeySpec key = new SecretKeySpec(bytes(16), "AES");
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding", P);
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] ct = c.doFinal(new byte[16]);
        // 16 input bytes fill one block, so PKCS5 adds a second full block.
        assertEquals(32, ct.length);
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] held = c.update(ct, 0, 16);
        // null and an empty array are both accepted as no output.
        assertTrue(held == null || held.length == 0);
        assertEquals(16, c.doFinal(ct, 16, 16).length);
        Cipher n = Cipher.getInstance("AES/ECB/NoPadding", P);
        n.init(Cipher.DECRYPT_MODE, key);
        assertEquals(16, n.update(ct, 0, 16).length);
        // Changing the last byte garbles the whole last block under ECB, so its padding check
        // fails.
        ct[31] ^= 0x55;
        try {
            c.doFinal(ct);
            fail();
        } catch (BadPaddingException e) {
        }
    }
}
