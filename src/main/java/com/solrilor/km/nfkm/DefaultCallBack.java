package com.solrilor.km.nfkm;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The callback used when none is given: it asks on the console (standard input when there is none).
 */
public class DefaultCallBack implements CmdCallBack {
	private BufferedReader in = null;

	public DefaultCallBack() {
	}

	public boolean insertCard(Slot slot, String prompt) {
		String s = ask(prompt+" (module "+slot.getModule().getESN()+", slot "+slot.getID().value+"), then press Enter (q cancels): ",false);
		return s != null && !s.trim().equals("q");
	}
	public String newPassPhrase(String prompt) {
		return ask(prompt+": ",true);
	}
	public String passPhrase(String prompt) {
		return ask(prompt+": ",true);
	}

	/**
	 * One line from the user, or null at the end of input; a secret is not echoed on a console.
	 */
	private String ask(String prompt, boolean secret) {
		Console c = System.console();
		if (c != null) {
			if (!secret) {
				return c.readLine("%s",prompt);
			}
			char[] pp = c.readPassword("%s",prompt);
			return (pp == null) ? null : new String(pp);
		}
		System.out.print(prompt);
		System.out.flush();
		try {
			if (in == null) {
				in = new BufferedReader(new InputStreamReader(System.in));
			}
			return in.readLine();
		} catch (IOException e) {
			return null;
		}
	}
}
