package com.solrilor.provider;

/**
 * AES key wrap (RFC 3394) through the device channel.
 */
public class AESWrapCipher extends KeyWrapCipher
{
	public AESWrapCipher()
	{
		fBlockSize = 16;
		fNFJavaAlgorithm = "RijndaelWrap";
		fJCEAliases = new String[] {"Rijndael", "AES"};
	}
}
