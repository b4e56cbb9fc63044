package com.solrilor.provider.km;

/** DESede keys made in the security world. */
public class KMDESedeKeyGenerator extends KMKeyGenerator
{
	public KMDESedeKeyGenerator()
	{
		super(12L, 192);
	}
}
