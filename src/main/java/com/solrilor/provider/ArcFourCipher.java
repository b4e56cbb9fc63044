package com.solrilor.provider;

/**
 * ArcFour (RC4) through the device channel.
 */
public class ArcFourCipher extends StreamCipher
{
	public ArcFourCipher()
	{
		fNFJavaAlgorithm = "ArcFour";
		fJCEAliases = new String[] {"ArcFour", "RC4"};
	}
}
