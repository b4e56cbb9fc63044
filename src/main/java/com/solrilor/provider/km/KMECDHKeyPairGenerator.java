package com.solrilor.provider.km;

/** ECDH key pairs made in the security world. */
public class KMECDHKeyPairGenerator extends KMKeyPairGenerator
{
	public KMECDHKeyPairGenerator()
	{
		super(48L, 49L, 256);
	}
}
