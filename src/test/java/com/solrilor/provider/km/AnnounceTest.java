/*
 * Builds providers under different announce mode, enable and disable system properties and checks
 * which services each one lists.
 */
package com.solrilor.provider.km;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.TreeSet;

import org.junit.Test;

public class AnnounceTest {

    private static solriLorKM make(String mode, String enable, String disable) {
        // System properties last for the whole JVM, so all three are set on every call.
        System.setProperty("com.solrilor.provider.announcemode", mode);
        System.setProperty("com.solrilor.provider.enable", enable);
        System.setProperty("com.solrilor.provider.disable", disable);
        return new solriLorKM();
    }

    private static TreeSet<String> entries(solriLorKM p) {
        TreeSet<String> ret = new TreeSet<String>();
        Iterator<Object> it = p.keySet().iterator();
        while (it.hasNext()) {
            String k = (String) it.next();
            // Provider. keys are the entries java.security.Provider adds for itself, not announced
            // services.
            if (!k.startsWith("Provider.")) {
                ret.add(k);
            }
        }
        return ret;
    }

    @Test
    public void announceRules() {
        solriLorKM on = make("on", "", "");
        assertTrue(on.containsKey("Cipher.RSA"));
        assertTrue(on.containsKey("Mac.HmacSHA256"));
        assertTrue(on.containsKey("KeyGenerator.Rijndael"));

        TreeSet<String> always = new TreeSet<String>();
        always.add("SecureRandom.RNG");
        always.add("Alg.Alias.SecureRandom.SHA1PRNG");
        always.add("AlgorithmParameters.IVParameters");
        always.add("KeyStore.solriLor.sworld");
        always.add("KeyStore.JKS");
        // With announce mode off and nothing enabled, exactly these five entries remain.
        assertEquals(always, entries(make("off", "", "")));

        // Enable entries match regardless of case and surrounding spaces.
        solriLorKM enabled = make("off", "cipher.rsa , Mac.HmacMD5", "");
        assertTrue(enabled.containsKey("Cipher.RSA"));
        assertTrue(enabled.containsKey("Mac.HmacMD5"));
        assertFalse(enabled.containsKey("Mac.HmacSHA1"));

        solriLorKM disabled = make("on", "", "Cipher.RSA");
        assertFalse(disabled.containsKey("Cipher.RSA"));
        assertTrue(disabled.containsKey("Cipher.DESede"));

        // A service named in both lists stays off, even when the cases differ.
        assertFalse(make("on", "Cipher.RSA", "CIPHER.RSA").containsKey("Cipher.RSA"));
    }
}
