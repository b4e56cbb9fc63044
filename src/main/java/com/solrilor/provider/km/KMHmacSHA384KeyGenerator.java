package com.solrilor.provider.km;

/** HmacSHA384 keys made in the security world. */
public class KMHmacSHA384KeyGenerator extends KMKeyGenerator
{
	public KMHmacSHA384KeyGenerator()
	{
		super(35L, 384);
	}
}
