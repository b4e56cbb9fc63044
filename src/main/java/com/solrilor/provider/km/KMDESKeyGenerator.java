package com.solrilor.provider.km;

/** DES keys made in the security world. */
public class KMDESKeyGenerator extends KMKeyGenerator
{
	public KMDESKeyGenerator()
	{
		super(11L, 64);
	}
}
