/* Stand-in for the HSM maker's client library: mechanism names and numbers, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Mech {
	private static final String[] NAMES = new String[256];
	// Names as BlockCipher/StreamCipher build them (algorithm + mode + padding). Each gets the next
	// free number from 3 up, skipping the fixed ones, so new names go at the end only.
	private static final String[] MORE = {
		"DES3mECBpNONE", "DES3mCBCpNONE", "DESmECBpNONE", "DESmCBCpNONE",
		"DES2mECBpNONE", "DES2mCBCpNONE", "RijndaelmECBpNONE", "RijndaelmCBCpNONE",
		"CASTmECBpNONE", "CASTmCBCpNONE", "CAST256mECBpNONE", "CAST256mCBCpNONE",
		"BlowfishmECBpNONE", "BlowfishmCBCpNONE", "SerpentmECBpNONE", "SerpentmCBCpNONE",
		"TwofishmECBpNONE", "TwofishmCBCpNONE", "ArcFour", "DES3wrap", "RijndaelWrap",
	};
	static {
		NAMES[2] = "RSApPKCS1";
		NAMES[61] = "RSApPKCS1OAEP";
		NAMES[195] = "RSApPKCS1OAEPhSHA224";
		NAMES[196] = "RSApPKCS1OAEPhSHA256";
		NAMES[197] = "RSApPKCS1OAEPhSHA384";
		NAMES[198] = "RSApPKCS1OAEPhSHA512";
		int n = 3;
		for (int i = 0; i < MORE.length; i++) {
			while (NAMES[n] != null)
				n++;
			NAMES[n] = MORE[i];
		}
	}
	/** Returns -1 for an unknown name. */
	public static int toInt(String name) {
		for (int i = 0; i < NAMES.length; i++)
			if (name.equals(NAMES[i]))
				return i;
		return -1;
	}
	/** Unknown numbers give the number itself. */
	public static String toString(int mech) {
		return mech >= 0 && mech < NAMES.length && NAMES[mech] != null ? NAMES[mech] : Integer.toString(mech);
	}
}
