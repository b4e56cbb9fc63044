package com.solrilor.provider.km;

/** Twofish keys made in the security world. */
public class KMTwofishKeyGenerator extends KMKeyGenerator
{
	public KMTwofishKeyGenerator()
	{
		super(31L, 128);
	}
}
