/*
 * Checks which algorithm names the provider announces in auto mode, and how FirmwareAutodetect
 * answers per-module questions for modules described in a properties file. Each test calls start
 * with one "firmware features released" string per module. That call writes the file under fresh
 * temporary directories, resets Hsm and nulls the static tables that the provider and
 * FirmwareAutodetect fill lazily, so the next provider construction or query rebuilds them from
 * the new modules. Assertions then go through containsKey on a new solriLorKM or through
 * FirmwareAutodetect's static queries; VersionNumber ordering and the newest-firmware helpers in
 * Utils are checked the same way.
 */
package com.solrilor.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrilor.km.marshall.NFKM_InitWorldParams_f;
import com.solrilor.km.nfkm.Module;
import com.solrilor.km.nfkm.SecurityWorld;
import com.solrilor.km.nfkm.TestCallBack;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.hsm.Hsm;
import com.solrilor.provider.km.solriLorKM;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;

import org.junit.Test;

public class FirmwareAutodetectTest {

    /**
     * Names the tests expect on 2.33.60 firmware with feature 0x200 and expect absent on 2.22.6;
     * the two firmware levels swap which of the two arrays is announced.
     */
    private static final String[] V11_ADDED = { "Signature.SHA256withRSA", "Signature.SHA512withDSA",
        "Signature.SHA256withRSAandMGF1", "Signature.SHA256withECDSA", "KeyFactory.ECDSA", "KeyFactory.ECDH",
        "KeyPairGenerator.ECDSA", "KeyAgreement.ECDH", "Mac.HmacSHA224", "MessageDigest.SHA224" };
    /**
     * Names announced on 2.22.6 but dropped by 2.33.60; the version walk test shows Twofish
     * lasting up to 2.33.59.
     */
    private static final String[] V11_REMOVED = { "Cipher.Blowfish", "Cipher.CAST", "Cipher.Serpent",
        "Cipher.Twofish", "KeyGenerator.Blowfish", "KeyGenerator.CAST", "KeyGenerator.Serpent",
        "KeyGenerator.Twofish", "Signature.MD5withRSA" };

    /** Fresh stand-in and world dir; each module is "firmware features released". */
    private static void start(String... modules) throws Exception {
        // New directories on every call mean no state file or world from an earlier test survives
        // into the next one.
        File dir = Files.createTempDirectory("hsm").toFile();
        File world = Files.createTempDirectory("kmdata").toFile();
        System.setProperty("com.solrilor.hsm.statedir", dir.getPath());
        System.setProperty("com.solrilor.km.worlddir", world.getPath());
        System.setProperty("com.solrilor.provider.announcemode", "auto");
        // For start("2.33.60 0x200 true") the file holds modules=1, then module.1.esn=ESN-1,
        // module.1.firmware=2.33.60, module.1.features=0x200, module.1.released=true and
        // module.1.slots=1, one entry per line.
        StringBuilder p = new StringBuilder("modules=" + modules.length + "\n");
        for (int i = 0; i < modules.length; i++) {
            // Each string needs three space-separated fields; with fewer, reading m[2] throws
            // ArrayIndexOutOfBoundsException.
            String[] m = modules[i].split(" ");
            // Property keys number modules from 1 while the array index starts at 0.
            String n = "module." + (i + 1) + ".";
            p.append(n + "esn=ESN-" + (i + 1) + "\n" + n + "firmware=" + m[0] + "\n" + n + "features=" + m[1]
                + "\n" + n + "released=" + m[2] + "\n" + n + "slots=1\n");
        }
        Files.write(new File(dir, "hsm.properties").toPath(), p.toString().getBytes("ISO-8859-1"));
        // Hsm is reset only after the file is written, so it picks up the new module list.
        Hsm.reset();
        // the provider keeps its world and the autodetect tables for the life of the JVM
        clear(solriLorKM.class, "sw");
        clear(FirmwareAutodetect.class, "mechanismModules");
        clear(FirmwareAutodetect.class, "fModules");
    }

    /**
     * Nulls a field of any access level; passing null as the instance works only for static
     * fields, and an instance field would make set throw.
     */
    private static void clear(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Each name doubles as the assertion message, so a failure shows which algorithm was wrongly
     * announced or left out.
     */
    private static void assertAnnounced(solriLorKM p, String[] names, boolean on) {
        for (String n : names) {
            assertEquals(n, on, p.containsKey(n));
        }
    }

    @Test
    public void autoAnnouncesV11Firmware() throws Exception {
        // One released module at 2.33.60 with feature bit 0x200.
        start("2.33.60 0x200 true");
        solriLorKM p = new solriLorKM();
        assertAnnounced(p, V11_ADDED, true);
        assertAnnounced(p, V11_REMOVED, false);
        assertAnnounced(p, new String[] { "MessageDigest.SHA256", "Cipher.DESede", "Cipher.DES" }, true);
        // The MD5 and SHA1 digests stay unannounced on both firmware levels in auto mode.
        assertAnnounced(p, new String[] { "MessageDigest.MD5", "MessageDigest.SHA1" }, false);
    }

    @Test
    public void autoAnnouncesV10Firmware() throws Exception {
        // Same feature bit on older 2.22.6 firmware: the 2.33.60 additions drop out and the
        // removed ciphers come back.
        start("2.22.6 0x200 true");
        solriLorKM p = new solriLorKM();
        assertAnnounced(p, V11_ADDED, false);
        assertAnnounced(p, V11_REMOVED, true);
        assertAnnounced(p, new String[] { "MessageDigest.SHA256", "MessageDigest.SHA384", "MessageDigest.SHA512" },
            true);
        assertAnnounced(p, new String[] { "MessageDigest.MD5", "MessageDigest.SHA1" }, false);
    }

    @Test
    public void autoNeedsEcFeatureForEcNames() throws Exception {
        // Features 0 on 2.33.60 keeps every EC name out, while the non-EC 2.33.60 additions stay
        // announced.
        start("2.33.60 0 true");
        solriLorKM p = new solriLorKM();
        assertAnnounced(p, new String[] { "Signature.SHA1withECDSA", "Signature.SHA512withECDSA", "KeyFactory.ECDSA",
            "KeyFactory.ECDH", "KeyPairGenerator.ECDSA", "KeyPairGenerator.ECDH", "KeyAgreement.ECDH" }, false);
        assertAnnounced(p, new String[] { "Signature.SHA256withRSA", "Mac.HmacSHA224" }, true);
    }

    @Test
    public void autoLeavesOutFipsDisallowedInStrictWorld() throws Exception {
        start("2.33.60 0x200 true");
        // Filling the tables from a non-FIPS world and then clearing them with a second start
        // means the next query must rebuild from the strict world created next.
        FirmwareAutodetect.update();
        start("2.33.60 0x200 true");
        TestCallBack.world(NFKM_InitWorldParams_f.f_StrictFIPS140);
        // asked first, before anything else has read the new world
        assertFalse(FirmwareAutodetect.isSupportedByFips("Cipher.DES"));
        solriLorKM p = new solriLorKM();
        assertAnnounced(p, new String[] { "Cipher.DES", "Cipher.ArcFour", "Mac.HmacMD5", "MessageDigest.RIPEMD160",
            "Signature.RIPEMD160withRSA", "SecretKeyFactory.DESede", "KeyGenerator.HmacTiger" }, false);
        assertAnnounced(p, new String[] { "Cipher.DESede", "Mac.HmacSHA256", "Signature.SHA256withRSA" }, true);
        // The lower-case spelling is refused too.
        assertFalse(FirmwareAutodetect.isSupportedByFips("cipher.des"));
        // isSupported still reports DES in the strict world, yet no module is listed as capable of
        // it.
        assertTrue(FirmwareAutodetect.isSupported("Cipher.DES"));
        assertEquals(0, FirmwareAutodetect.getCapableModules("Cipher.DES").size());
    }

    @Test
    public void unreadableWorldStillMakesTheProvider() throws Exception {
        start("2.33.60 0x200 true");
        // Overwrites the world file with bytes that do not parse; constructing the provider must
        // not throw and must still announce DESede.
        Files.write(new File(System.getProperty("com.solrilor.km.worlddir"), "world").toPath(), "not a world".getBytes());
        assertTrue(new solriLorKM().containsKey("Cipher.DESede"));
    }

    @Test
    public void answersPerModule() throws Exception {
        // Module 1 is 2.33.60 with feature 0x200 and module 2 is 2.22.6 with none, so most names
        // belong to only one of them.
        start("2.33.60 0x200 true", "2.22.6 0 true");
        Module[] m = solriLorKM.getSW().getModules();
        // isFullySupported fails when only module 1 has the name, and isSupported is false for
        // Blowfish even though module 2 is listed below as capable of it.
        assertFalse(FirmwareAutodetect.isFullySupported("Signature.SHA256withRSA"));
        assertFalse(FirmwareAutodetect.isSupported("Cipher.Blowfish"));
        assertTrue(FirmwareAutodetect.isFullySupported("MessageDigest.SHA256"));
        assertTrue(FirmwareAutodetect.isFullySupported("Cipher.DESede"));
        assertTrue(FirmwareAutodetect.isSupported("Cipher.DESede"));
        assertFalse(FirmwareAutodetect.isSupported("MessageDigest.MD5"));
        // Without a strict world, DES passes the FIPS check.
        assertTrue(FirmwareAutodetect.isSupportedByFips("Cipher.DES"));
        assertEquals(list(m[0]), FirmwareAutodetect.getCapableModules("Signature.SHA256withRSA"));
        assertEquals(list(m[1]), FirmwareAutodetect.getCapableModules("Cipher.Blowfish"));
        assertEquals(list(m[0], m[1]), FirmwareAutodetect.getCapableModules("Cipher.DESede"));
        // EC names also need feature bit 0x200
        assertEquals(list(m[0]), FirmwareAutodetect.getCapableModules("KeyPairGenerator.ECDH"));
    }

    @Test
    public void availabilityWalkStopsAtLaterVersions() throws Exception {
        // The five modules straddle each version boundary, 2.18.14 against 2.18.15 and 2.33.59
        // against 2.33.60, with 3.0.0 beyond both.
        start("2.18.14 0 true", "2.18.15 0 true", "2.33.59 0 true", "2.33.60 0 true", "3.0.0 0 true");
        Module[] m = solriLorKM.getSW().getModules();
        // SHA512 starts at 2.18.15, so the 2.18.14 module is left out; HmacSHA224 starts at
        // 2.33.60; Twofish ends before 2.33.60, leaving the first three; SHA1 matches none.
        assertEquals(list(m[1], m[2], m[3], m[4]), FirmwareAutodetect.getCapableModules("MessageDigest.SHA512"));
        assertEquals(list(m[3], m[4]), FirmwareAutodetect.getCapableModules("Mac.HmacSHA224"));
        assertEquals(list(m[0], m[1], m[2]), FirmwareAutodetect.getCapableModules("Cipher.Twofish"));
        assertEquals(list(), FirmwareAutodetect.getCapableModules("MessageDigest.SHA1"));
    }

    /**
     * Builds the expected list; list equality compares element order, so capable modules must come
     * back in module order.
     */
    private static LinkedList<Module> list(Module... m) {
        LinkedList<Module> l = new LinkedList<Module>();
        Collections.addAll(l, m);
        return l;
    }

    @Test
    public void newestFirmwareSkipsUnreleased() throws Exception {
        // The newest module, 12.80.4, is marked unreleased, so both helpers must skip it and
        // report 2.33.60.
        start("2.22.6 0x200 true", "2.33.60 0x200 true", "12.80.4 0x200 false");
        assertEquals(new VersionNumber(2, 33, 60), Utils.getNewestHSMFirmwareVersion(new NFConnection()));
        assertEquals(new VersionNumber(2, 33, 60), Utils.getNewestWorldFirmwareVersion(new SecurityWorld()));

        // With the only module unreleased, no version remains and both helpers throw.
        start("2.33.60 0x200 false");
        try {
            Utils.getNewestHSMFirmwareVersion(new NFConnection());
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("Module version information unavailable", e.getMessage());
        }
        try {
            Utils.getNewestWorldFirmwareVersion(new SecurityWorld());
            fail();
        } catch (UnsupportedOperationException e) {
            assertEquals("Module version information unavailable", e.getMessage());
        }
    }

    @Test
    public void versionNumbersOrderByMajorMinorPatch() {
        ArrayList<VersionNumber> v = new ArrayList<VersionNumber>();
        v.add(new VersionNumber(2, 33, 60));
        v.add(new VersionNumber(10, 0, 0));
        v.add(new VersionNumber(2, 22, 6));
        v.add(new VersionNumber(2, 33, 9));
        v.add(new VersionNumber(2, 4, 99));
        // VersionNumber is itself the Comparator, so any instance can serve as the sorter.
        Collections.sort(v, new VersionNumber(0, 0, 0));
        // Components compare as numbers: 2.4.99 sorts before 2.22.6 because 4 is less than 22,
        // where string order would put "2.22" first.
        assertEquals("[2.4.99, 2.22.6, 2.33.9, 2.33.60, 10.0.0]", v.toString());
        // The HashSet lookup passes only if separately built equal versions share equals and
        // hashCode.
        assertTrue(new HashSet<VersionNumber>(v).contains(new VersionNumber(2, 33, 60)));
        assertEquals(0, v.get(0).compare(new VersionNumber(1, 5, 0), new VersionNumber(1, 5, 0)));
    }
}
