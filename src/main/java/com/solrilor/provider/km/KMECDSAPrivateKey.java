package com.solrilor.provider.km;

/**
 * An ECDSA private key held in the security world.
 */
public class KMECDSAPrivateKey implements KMKey
{
}
