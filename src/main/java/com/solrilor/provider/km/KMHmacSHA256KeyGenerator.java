package com.solrilor.provider.km;

/** HmacSHA256 keys made in the security world. */
public class KMHmacSHA256KeyGenerator extends KMKeyGenerator
{
	public KMHmacSHA256KeyGenerator()
	{
		super(34L, 256);
	}
}
