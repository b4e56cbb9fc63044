package com.solrilor.provider.km;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.solrilor.nfast.hsm.Hsm;

import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import org.junit.Test;

public class RandomTest {

    @Test
    public void rngAndSha1prngGiveDeviceBytes() throws Exception {
        System.setProperty("com.solrilor.hsm.statedir", Files.createTempDirectory("hsm").toString());
        System.setProperty("com.solrilor.km.worlddir", Files.createTempDirectory("kmdata").toString());
        System.setProperty("com.solrilor.provider.announcemode", "off");
        Hsm.reset();
        Security.addProvider(new solriLorKM());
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
