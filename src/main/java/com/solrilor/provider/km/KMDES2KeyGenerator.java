package com.solrilor.provider.km;

/** DES2 keys made in the security world. */
public class KMDES2KeyGenerator extends KMKeyGenerator
{
	public KMDES2KeyGenerator()
	{
		super(41L, 128);
	}
}
