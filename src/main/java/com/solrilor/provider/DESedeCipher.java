package com.solrilor.provider;

/**
 * Triple DES with three keys through the device channel.
 */
public class DESedeCipher extends BlockCipher
{
	public DESedeCipher()
	{
		fBlockSize = 8;
		fNFJavaAlgorithm = "DES3";
		fJCEAliases = new String[] {"DESede", "TripleDES", "Triple-DES", "DES3"};
	}
}
