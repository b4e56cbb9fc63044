package com.solrilor.provider.km;

/** HmacTiger keys made in the security world. */
public class KMHmacTigerKeyGenerator extends KMKeyGenerator
{
	public KMHmacTigerKeyGenerator()
	{
		super(37L, 192);
	}
}
