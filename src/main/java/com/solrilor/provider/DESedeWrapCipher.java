package com.solrilor.provider;

/**
 * Triple DES key wrap (RFC 3217) through the device channel.
 */
public class DESedeWrapCipher extends KeyWrapCipher
{
	public DESedeWrapCipher()
	{
		fBlockSize = 8;
		fNFJavaAlgorithm = "DES3wrap";
		fJCEAliases = new String[] {"DESede", "TripleDES", "Triple-DES", "DES3"};
	}
}
