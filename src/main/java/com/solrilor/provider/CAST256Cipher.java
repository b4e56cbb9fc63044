package com.solrilor.provider;

/**
 * CAST-256 (CAST6) through the device channel.
 */
public class CAST256Cipher extends BlockCipher
{
	public CAST256Cipher()
	{
		fBlockSize = 16;
		fNFJavaAlgorithm = "CAST256";
		fJCEAliases = new String[] {"CAST256", "CAST6"};
	}
}
