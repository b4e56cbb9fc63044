/* Stand-in for the HSM maker's client library: hex helpers, written from its callers. */
package com.solrilor.jutils;

public class HexFunctions {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/** Lowercase hex, two digits a byte. */
	public static String byte2hex(byte[] b) {
		char[] c = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			c[2 * i] = DIGITS[(b[i] >> 4) & 0xf];
			c[2 * i + 1] = DIGITS[b[i] & 0xf];
		}
		return new String(c);
	}
}
