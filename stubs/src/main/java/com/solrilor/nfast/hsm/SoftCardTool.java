/*
 * Plain stand-in for the host's softcard tool (the project never makes softcards): makes a softcard with a name and a
 * pass phrase, writing its record "softcard_<hex ident>" (an NFKM_SoftCard) into the world database
 * (com.solrilor.km.worlddir, default kmdata) and its secret, sealed under the world key and the pass phrase, into the
 * HSM stand-in (see CardCommands). Usage: java com.solrilor.nfast.hsm.SoftCardTool NAME PASSPHRASE
 */
package com.solrilor.nfast.hsm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import com.solrilor.km.marshall.NFKM_SoftCard;
import com.solrilor.km.marshall.NFKM_SoftCardIdent;
import com.solrilor.km.marshall.NFKM_String;
import com.solrilor.nfast.marshall.MarshallContext;

public class SoftCardTool {
	/** Makes the softcard; returns its ident. */
	public static NFKM_SoftCardIdent make(String name, String pp) throws IOException {
		Hsm hsm = Hsm.get();
		byte[] secret = new byte[32];
		hsm.random().nextBytes(secret);
		NFKM_SoftCard sc = new NFKM_SoftCard();
		sc.hkltu = new NFKM_SoftCardIdent();
		sc.hkltu.value = CardCommands.sha1(secret);
		sc.name = new NFKM_String(name);
		String hex = CardCommands.hex(sc.hkltu.value);
		Properties p = new Properties();
		p.setProperty("name", name);
		p.setProperty("flags", "1");
		CardCommands.putSecret(hsm, p, secret, pp);
		CardCommands.write(new File(new File(hsm.stateDir(), "softcards"), hex), p);
		File dir = new File(System.getProperty("com.solrilor.km.worlddir", "kmdata"));
		dir.mkdirs();
		Files.write(new File(dir, "softcard_" + hex).toPath(), MarshallContext.marshall(sc));
		return sc.hkltu;
	}

	public static void main(String[] args) throws IOException {
		System.out.println(CardCommands.hex(make(args[0], args[1]).value));
	}
}
