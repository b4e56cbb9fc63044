package com.solrilor.provider;

/**
 * CAST-128 (CAST5) through the device channel.
 */
public class CASTCipher extends BlockCipher
{
	public CASTCipher()
	{
		fBlockSize = 8;
		fNFJavaAlgorithm = "CAST";
		fJCEAliases = new String[] {"CAST", "CAST128", "CAST5"};
	}
}
