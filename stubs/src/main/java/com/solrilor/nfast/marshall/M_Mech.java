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
		// Signatures (<key alg>h<hash>p<padding>), hashes and HMACs.
		"RSAhMD5pPKCS1", "RSAhSHA1pPKCS1", "RSAhSHA224pPKCS1", "RSAhSHA256pPKCS1",
		"RSAhSHA384pPKCS1", "RSAhSHA512pPKCS1", "RSAhRIPEMD160pPKCS1",
		"RSAhSHA1pPSS", "RSAhSHA224pPSS", "RSAhSHA256pPSS", "RSAhSHA384pPSS", "RSAhSHA512pPSS",
		"RSAhRIPEMD160pPSS", "DSAhSHA1", "DSAhSHA224", "DSAhSHA256", "DSAhSHA384", "DSAhSHA512",
		"ECDSAhSHA1", "ECDSAhSHA224", "ECDSAhSHA256", "ECDSAhSHA384", "ECDSAhSHA512",
		"MD5Hash", "SHA1Hash", "SHA224Hash", "SHA256Hash", "SHA384Hash", "SHA512Hash",
		"RIPEMD160Hash", "TigerHash", "HMACMD5", "HMACSHA1", "HMACSHA224", "HMACSHA256",
		"HMACSHA384", "HMACSHA512", "HMACRIPEMD160", "HMACTiger",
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
