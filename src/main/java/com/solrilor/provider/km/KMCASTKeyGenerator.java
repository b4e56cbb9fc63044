package com.solrilor.provider.km;

/** CAST keys made in the security world. */
public class KMCASTKeyGenerator extends KMKeyGenerator
{
	public KMCASTKeyGenerator()
	{
		super(18L, 128);
	}
}
