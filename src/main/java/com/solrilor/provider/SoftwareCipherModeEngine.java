package com.solrilor.provider;

/**
 * Modes done here around single blocks: the device channel only runs the plain block cipher, so
 * the mech is always ECB.
 */
public abstract class SoftwareCipherModeEngine extends CipherModeEngine
{
	SoftwareCipherModeEngine(int opMode)
	{
		super(opMode);
	}

	String getCipherModeNFMech()
	{
		return "mECB";
	}

	/**
	 * XOR of the two arrays, as long as the first. Both are one block here.
	 */
	byte[] xorArray(byte[] a, byte[] b)
	{
		byte[] result = new byte[a.length];
		for(int i=0;i<a.length;i++)
			result[i] = (byte) (a[i] ^ b[i]);
		return result;
	}
}
