package com.solrilor.provider;

/**
 * Serpent through the device channel.
 */
public class SerpentCipher extends BlockCipher
{
	public SerpentCipher()
	{
		fBlockSize = 16;
		fNFJavaAlgorithm = "Serpent";
		fJCEAliases = new String[] {"Serpent"};
	}
}
