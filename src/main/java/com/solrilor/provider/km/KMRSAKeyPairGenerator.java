package com.solrilor.provider.km;

/** RSA key pairs made in the security world. */
public class KMRSAKeyPairGenerator extends KMKeyPairGenerator
{
	public KMRSAKeyPairGenerator()
	{
		super(2L, 1L, 2048);
	}
}
