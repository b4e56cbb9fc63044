/*
 * ECB mode run by the device channel, named "mECB" there.
 */
package com.solrilor.provider;

public class ECBCipherMode extends HardwareCipherModeEngine
{
	ECBCipherMode(int opMode)
	{
		super(opMode);
	}

	String getCipherModeNFMech()
	{
		return "mECB";
	}
}
