package com.solrilor.provider;

/**
 * Rijndael (AES) through the device channel.
 */
public class RijndaelCipher extends BlockCipher
{
	public RijndaelCipher()
	{
		fBlockSize = 16;
		fNFJavaAlgorithm = "Rijndael";
		fJCEAliases = new String[] {"Rijndael", "AES"};
	}
}
