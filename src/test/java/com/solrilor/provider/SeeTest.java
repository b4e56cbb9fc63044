/*
 * With the runningStdJVM property set, checks that Utils reuses NCStartup's connection and first
 * local certificate, and that addCerts puts that signer into a command.
 */
package com.solrilor.provider;

import static org.junit.Assert.*;

import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.see.world.NCStartup;

import org.junit.Test;

public class SeeTest {
    @Test
    public void insideTheSeeConnectionAndSignerComeFromNCStartup() throws Exception {
        System.setProperty("com.solrilor.see.runningStdJVM", "true");
        assertSame(NCStartup.getConnection(), Utils.getConnection());
        assertSame(NCStartup.getLocalCerts()[0], Utils.getSigner());
        M_Command c = new M_Command();
        Utils.addCerts(c, Utils.getSigner());
        // assertSame requires the signer's own hash object, not an equal copy.
        assertEquals(4L, c.flags);
        assertEquals(3L, c.certs.certs[0].type);
        assertSame(Utils.getSigner().hash, c.certs.certs[0].keyhash);
    }
}
