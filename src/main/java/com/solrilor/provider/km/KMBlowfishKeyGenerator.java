package com.solrilor.provider.km;

/** Blowfish keys made in the security world. */
public class KMBlowfishKeyGenerator extends KMKeyGenerator
{
	public KMBlowfishKeyGenerator()
	{
		super(33L, 128);
	}
}
