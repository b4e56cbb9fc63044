package com.solrilor.provider.km;

/** HmacSHA1 keys made in the security world. */
public class KMHmacSHA1KeyGenerator extends KMKeyGenerator
{
	public KMHmacSHA1KeyGenerator()
	{
		super(27L, 160);
	}
}
