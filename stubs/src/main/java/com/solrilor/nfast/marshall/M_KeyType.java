/* Stand-in for the HSM maker's client library: key type names, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyType {
	/** Unknown numbers give the number itself. */
	public static String toString(long type) {
		switch ((int) type) {
			case 1: return "RSAPublic";
			case 2: return "RSAPrivate";
			case 3: return "DSAPublic";
			case 5: return "DHPublic";
			case 6: return "DHPrivate";
			case 11: return "DES";
			case 12: return "DES3";
			case 15: return "ArcFour";
			case 18: return "CAST";
			case 19: return "DSAPrivate";
			case 26: return "HmacMD5";
			case 27: return "HmacSHA1";
			case 28: return "HmacRIPEMD160";
			case 29: return "Serpent";
			case 30: return "Rijndael";
			case 31: return "Twofish";
			case 32: return "CAST256";
			case 33: return "Blowfish";
			case 34: return "HmacSHA256";
			case 35: return "HmacSHA384";
			case 36: return "HmacSHA512";
			case 37: return "HmacTiger";
			case 41: return "DES2";
			case 46: return "ECDSAPublic";
			case 47: return "ECDSAPrivate";
			case 48: return "ECDHPrivate";
			case 49: return "ECDHPublic";
			case 50: return "HmacSHA224";
			default: return Long.toString(type);
		}
	}
}
