package com.solrilor.provider.km;

/** DSA key pairs made in the security world. */
public class KMDSAKeyPairGenerator extends KMKeyPairGenerator
{
	public KMDSAKeyPairGenerator()
	{
		super(19L, 3L, 2048);
	}
}
