package com.solrilor.provider.km;

/** HmacSHA512 keys made in the security world. */
public class KMHmacSHA512KeyGenerator extends KMKeyGenerator
{
	public KMHmacSHA512KeyGenerator()
	{
		super(36L, 512);
	}
}
