/*
 * Plain stand-in for the host's SEE start class, written from its callers (Utils looks it up by name when
 * com.solrilor.see.runningStdJVM is "true"): the SEE machine's connection to the module and its local certificates,
 * here one: the hash (SHA-1 of the public half) and mechanism of the RSA signing key it generates when first asked.
 */
package com.solrilor.see.world;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_Mech;

public class NCStartup {
	private static NFConnection conn;
	private static M_KeyHashAndMech[] certs;

	public static synchronized NFConnection getConnection() {
		if (conn == null)
			conn = new NFConnection();
		return conn;
	}

	public static synchronized M_KeyHashAndMech[] getLocalCerts() throws GeneralSecurityException {
		if (certs == null) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			M_KeyHashAndMech c = new M_KeyHashAndMech();
			c.hash = new M_Hash();
			c.hash.value = MessageDigest.getInstance("SHA-1").digest(g.generateKeyPair().getPublic().getEncoded());
			c.mech = M_Mech.toInt("RSAhSHA256pPKCS1");
			certs = new M_KeyHashAndMech[] { c };
		}
		return certs;
	}
}
