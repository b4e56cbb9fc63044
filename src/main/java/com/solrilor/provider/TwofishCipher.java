package com.solrilor.provider;

/**
 * Twofish through the device channel.
 */
public class TwofishCipher extends BlockCipher
{
	public TwofishCipher()
	{
		fBlockSize = 16;
		fNFJavaAlgorithm = "Twofish";
		fJCEAliases = new String[] {"Twofish"};
	}
}
