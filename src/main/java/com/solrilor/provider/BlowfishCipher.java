package com.solrilor.provider;

/**
 * Blowfish through the device channel.
 */
public class BlowfishCipher extends BlockCipher
{
	public BlowfishCipher()
	{
		fBlockSize = 8;
		fNFJavaAlgorithm = "Blowfish";
		fJCEAliases = new String[] {"Blowfish"};
	}
}
