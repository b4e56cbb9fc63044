package com.solrilor.provider.km;

/** Rijndael keys made in the security world. */
public class KMRijndaelKeyGenerator extends KMKeyGenerator
{
	public KMRijndaelKeyGenerator()
	{
		super(30L, 128);
	}
}
