package com.solrilor.provider.km;

/** Serpent keys made in the security world. */
public class KMSerpentKeyGenerator extends KMKeyGenerator
{
	public KMSerpentKeyGenerator()
	{
		super(29L, 128);
	}
}
