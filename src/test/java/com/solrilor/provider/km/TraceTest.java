/*
 * Checks that creating the provider with debug level 9 and a debug file set through system
 * properties writes a trace holding the version line and the provider name to that file.
 */
package com.solrilor.provider.km;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TraceTest {

    @Test
    public void traceGoesToTheDebugFile() throws Exception {
        File f = File.createTempFile("trace", ".txt");
        System.setProperty("JCECSP_DEBUG", "9");
        System.setProperty("JCECSP_DEBUGFILE", f.getPath());
        System.setProperty("com.solrilor.provider.announcemode", "off");
        new solriLorKM();
        String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        assertTrue(text, text.contains("jcecsp version = "));
        assertTrue(text, text.contains("solriLorKM"));
    }
}
