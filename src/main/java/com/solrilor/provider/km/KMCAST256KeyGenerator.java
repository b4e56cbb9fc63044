package com.solrilor.provider.km;

/** CAST256 keys made in the security world. */
public class KMCAST256KeyGenerator extends KMKeyGenerator
{
	public KMCAST256KeyGenerator()
	{
		super(32L, 256);
	}
}
