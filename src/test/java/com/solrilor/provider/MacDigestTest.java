/*
 * Compares each listed HMAC and digest with a JDK or BouncyCastle reference over empty, short and
 * 5000-byte inputs. Inputs are fed whole, in pieces, after a clone and after a reset, so state
 * carried between calls is checked as well as the result.
 */
package com.solrilor.provider;

import static org.junit.Assert.assertArrayEquals;

import com.solrilor.km.nfkm.TestCallBack;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class MacDigestTest {
    /** Longer than two channel commands (Channel.CHANNEL_CMD_SIZE is 2048). */
    static final byte[] LONG = new byte[5000];

    @BeforeClass
    public static void start() throws Exception {
        TestCallBack.fresh();
        TestCallBack.provider();
        // A fixed seed gives the same bytes on every run, so a failure reproduces.
        new Random(5).nextBytes(LONG);
    }

    /** The JDK's (SunJCE, SUN) engine, else BouncyCastle's. */
    static Provider reference(String type, String alg) {
        Provider jdk = Security.getProvider(type.equals("Mac") ? "SunJCE" : "SUN");
        // Only the service lookup decides; names the JDK provider lacks go to SignatureTest.BC.
        return jdk.getService(type, alg) != null ? jdk : SignatureTest.BC;
    }

    @Test
    public void everyHmacGivesTheReferenceMac() throws Exception {
        String[] names = { "HmacSHA1", "HmacMD5", "HmacTiger", "HmacRIPEMD160", "HmacSHA224", "HmacSHA256",
            "HmacSHA384", "HmacSHA512" };
        for (String name : names) {
            SecretKeySpec key = new SecretKeySpec("a key of twenty-five bytes".getBytes(), name);
            Mac ref = Mac.getInstance(name, reference("Mac", name));
            ref.init(key);
            byte[] expected = ref.doFinal(LONG);
            Mac mac = Mac.getInstance(name, "solriLorKM");
            mac.init(key);
            // doFinal resets the Mac, so the same instance can take the input again.
            assertArrayEquals(name, expected, mac.doFinal(LONG));
            // The pieces 1 + 2999 + 2000 make up the 5000 bytes, with splits that fall inside
            // channel commands rather than on their edges.
            mac.update(LONG[0]);
            mac.update(LONG, 1, 2999);
            mac.update(LONG, 3000, 2000);
            assertArrayEquals(name, expected, mac.doFinal());
            mac.update(new byte[7]);
            // reset throws away the seven bytes just fed.
            mac.reset();
            assertArrayEquals(name, expected, mac.doFinal(LONG));
        }
    }

    @Test
    public void everyDigestGivesTheReferenceHash() throws Exception {
        String[] names = { "MD5", "SHA1", "RIPEMD160", "SHA224", "SHA256", "SHA384", "SHA512", "Tiger" };
        byte[][] inputs = { new byte[0], "abc".getBytes(), LONG };
        for (String name : names) {
            MessageDigest ref = MessageDigest.getInstance(name, reference("MessageDigest", name));
            MessageDigest md = MessageDigest.getInstance(name, "solriLorKM");
            for (byte[] in : inputs)
                assertArrayEquals(name, ref.digest(in), md.digest(in));
            md.update(LONG, 0, 2500);
            // A clone taken halfway must be independent: both finish with the same second half and
            // must match the full hash.
            MessageDigest copy = (MessageDigest) md.clone();
            md.update(LONG, 2500, 2500);
            assertArrayEquals(name, ref.digest(LONG), md.digest());
            copy.update(LONG, 2500, 2500);
            assertArrayEquals(name, ref.digest(LONG), copy.digest());
            md.update(LONG);
            md.reset();
            // After reset, the digest equals the hash of empty input.
            assertArrayEquals(name, ref.digest(new byte[0]), md.digest());
        }
    }
}
