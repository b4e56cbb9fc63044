package com.solrilor.provider.km;

/** HmacMD5 keys made in the security world. */
public class KMHmacMD5KeyGenerator extends KMKeyGenerator
{
	public KMHmacMD5KeyGenerator()
	{
		super(26L, 128);
	}
}
