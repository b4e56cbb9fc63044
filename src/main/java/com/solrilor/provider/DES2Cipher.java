package com.solrilor.provider;

/**
 * Two-key triple DES (K1, K2, K1) through the device channel.
 */
public class DES2Cipher extends BlockCipher
{
	public DES2Cipher()
	{
		fBlockSize = 8;
		fNFJavaAlgorithm = "DES2";
		fJCEAliases = new String[] {"DES2"};
	}
}
