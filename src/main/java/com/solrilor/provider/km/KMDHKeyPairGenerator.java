package com.solrilor.provider.km;

/** DH key pairs made in the security world. */
public class KMDHKeyPairGenerator extends KMKeyPairGenerator
{
	public KMDHKeyPairGenerator()
	{
		super(6L, 5L, 2048);
	}
}
