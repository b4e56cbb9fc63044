/*
 * Checks that the provider's RNG and SHA1PRNG services give different bytes on two draws even
 * after a fixed seed, return seeds of the length asked for, and that getRandom hands back one
 * shared instance.
 */
package com.solrilor.provider.km;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.solrilor.km.nfkm.TestCallBack;

import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.Test;

public class RandomTest {

    @Test
    public void rngAndSha1prngGiveDeviceBytes() throws Exception {
        TestCallBack.fresh();
        TestCallBack.provider();
        for (String name : new String[] { "RNG", "SHA1PRNG" }) {
            SecureRandom r = SecureRandom.getInstance(name, "solriLorKM");
            r.setSeed(new byte[] { 1, 2, 3 });
            byte[] a = new byte[33];
            byte[] b = new byte[33];
            r.nextBytes(a);
            r.nextBytes(b);
            assertFalse(name, Arrays.equals(a, b));
            assertEquals(name, 17, r.generateSeed(17).length);
        }
        assertSame(solriLorKM.getRandom(), solriLorKM.getRandom());
    }
}
