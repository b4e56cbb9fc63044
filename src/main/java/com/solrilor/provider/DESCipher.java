package com.solrilor.provider;

/**
 * Single DES through the device channel.
 */
public class DESCipher extends BlockCipher
{
	public DESCipher()
	{
		fBlockSize = 8;
		fNFJavaAlgorithm = "DES";
		fJCEAliases = new String[] {"DES"};
	}
}
