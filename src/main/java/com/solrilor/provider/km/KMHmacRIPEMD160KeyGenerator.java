package com.solrilor.provider.km;

/** HmacRIPEMD160 keys made in the security world. */
public class KMHmacRIPEMD160KeyGenerator extends KMKeyGenerator
{
	public KMHmacRIPEMD160KeyGenerator()
	{
		super(28L, 160);
	}
}
