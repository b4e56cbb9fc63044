/*
 * Checks that fresh state directories give an uninitialised, non-FIPS world with one usable
 * module, numbered 1, whose ESN matches the module.1.esn setting of the HSM.
 */
package com.solrilor.km.nfkm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrilor.nfast.hsm.Hsm;

import org.junit.Test;

public class NoWorldTest {

    @Test
    public void freshStandInHasNoWorld() throws Exception {
        TestCallBack.fresh();
        SecurityWorld sw = new SecurityWorld();
        assertFalse(sw.isInitialised());
        assertFalse(sw.isStrictFips140());
        Module[] mods = sw.getModules();
        assertEquals(1, mods.length);
        assertEquals(1L, mods[0].getID().value);
        assertEquals(Hsm.get().settings().getProperty("module.1.esn"), mods[0].getESN());
        assertTrue(mods[0].isUsable());
    }
}
