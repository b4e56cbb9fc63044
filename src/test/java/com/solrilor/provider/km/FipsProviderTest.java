/*
 * Tests the FIPS behaviour of solriLorKM in fresh security worlds. start builds a world with the
 * given options and clears cached static fields in solriLorKM and Utils, so each test calls it
 * first for the provider to pick up the new world. The tests cover the FIPS certificate list,
 * loading FIPS auth during key generation, refusal of an import once that auth is unloaded, and
 * refusal of key generation without a card.
 */
package com.solrilor.provider.km;

import static org.junit.Assert.*;

import com.solrilor.km.marshall.NFKM_InitWorldParams_f;
import com.solrilor.km.nfkm.SecurityWorld;
import com.solrilor.km.nfkm.TestCallBack;
import com.solrilor.nfast.hsm.CardCommands;
import com.solrilor.nfast.marshall.*;
import com.solrilor.provider.Utils;
import com.solrilor.provider.nCBadStateException;

import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.security.Security;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;

public class FipsProviderTest {
    private SecurityWorld sw;

    /** A fresh world with these options; the provider then finds it anew. */
    private void start(int options) throws Exception {
        TestCallBack.fresh();
        sw = TestCallBack.world(options);
        // Each entry names a class and a static field; set(null, null) works only on static
        // fields, and setAccessible opens private ones.
        Object[][] f = { { solriLorKM.class, "sw" }, { solriLorKM.class, "keyg" }, { solriLorKM.class, "modules" }, { Utils.class, "conn" } };
        for (int i = 0; i < f.length; i++) {
            Field d = ((Class<?>) f[i][0]).getDeclaredField((String) f[i][1]);
            d.setAccessible(true);
            d.set(null, null);
        }
        // Installs the provider only when none is registered under that name.
        if (Security.getProvider("solriLorKM") == null) {
            TestCallBack.provider();
        }
    }

    private static M_KeyData aes() {
        M_KeyData kd = new M_KeyData();
        // 16 bytes of key material carried as random-type key data.
        kd.type = 30;
        M_KeyType_Data_Random d = new M_KeyType_Data_Random();
        d.k = new M_ByteBlock(new byte[16]);
        kd.data = d;
        return kd;
    }

    private static SecretKey des3() throws Exception {
        return KeyGenerator.getInstance("DESede", "solriLorKM").generateKey();
    }

    @Test
    public void fipsCertificateOnlyInStrictWorld() throws Exception {
        start(0);
        assertNull(solriLorKM.getFipsCertificate());
        start(NFKM_InitWorldParams_f.f_StrictFIPS140);
        M_CertificateList l = solriLorKM.getFipsCertificate();
        assertEquals(2, l.certs.length);
        // The first certificate's signing key must be the world's FIPS auth for the current
        // module.
        assertEquals(solriLorKM.getSW().getFipsAuth(solriLorKM.getModule()), ((M_CertType_CertBody_SigningKey) l.certs[0].body).key);
    }

    @Test
    public void keyGenerationLoadsFipsAuthFromOperatorCard() throws Exception {
        start(NFKM_InitWorldParams_f.f_StrictFIPS140);
        TestCallBack.cardSet(sw, "ops");
        solriLorKM.getSW().setCallBack(new TestCallBack(new String[0], "pp"));
        assertEquals("DESede", des3().getAlgorithm());
        // After generation the world must hold a FIPS LT for the module, showing the auth was
        // loaded.
        assertNotNull(solriLorKM.getSW().getFipsLT(solriLorKM.getModule()));
    }

    @Test
    public void importKeySendsFipsCertificate() throws Exception {
        start(NFKM_InitWorldParams_f.f_StrictFIPS140);
        assertNotNull(Utils.importKey(aes(), Utils.SYMKEY_PERMS));
        solriLorKM.getSW().unLoadFipsAuth();
        // After unLoadFipsAuth and CardCommands.insert the same import must fail with AccessDenied
        // in the message.
        CardCommands.insert(1, 0, "");
        try {
            Utils.importKey(aes(), Utils.SYMKEY_PERMS);
            fail("imported without FIPS authorisation");
        } catch (InvalidKeyException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("AccessDenied"));
        }
    }

    @Test
    public void keyGenerationRefusedWithoutAdminOrOperatorCard() throws Exception {
        start(NFKM_InitWorldParams_f.f_StrictFIPS140);
        CardCommands.insert(1, 0, "");
        try {
            // Generation must throw this exact nCBadStateException message rather than succeed.
            des3();
            fail("no card, yet FIPS auth loaded");
        } catch (nCBadStateException e) {
            assertEquals("Administrator or operator card required to load FIPS auth.", e.getMessage());
        }
    }
}
