package com.solrilor.provider;

/**
 * The device chains the blocks; the IV is given to, or made by, the channel when it opens.
 */
public class CBCCipherMode extends HardwareCipherModeEngine
{
	CBCCipherMode(int opMode)
	{
		super(opMode);
	}

	String getCipherModeNFMech()
	{
		return "mCBC";
	}
}
