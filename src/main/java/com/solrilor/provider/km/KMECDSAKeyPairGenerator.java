package com.solrilor.provider.km;

/** ECDSA key pairs made in the security world. */
public class KMECDSAKeyPairGenerator extends KMKeyPairGenerator
{
	public KMECDSAKeyPairGenerator()
	{
		super(47L, 46L, 256);
	}
}
