package com.solrilor.provider.km;

/** HmacSHA224 keys made in the security world. */
public class KMHmacSHA224KeyGenerator extends KMKeyGenerator
{
	public KMHmacSHA224KeyGenerator()
	{
		super(50L, 224);
	}
}
