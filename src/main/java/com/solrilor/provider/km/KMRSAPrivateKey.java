package com.solrilor.provider.km;

/**
 * An RSA private key held in the security world.
 */
public class KMRSAPrivateKey implements KMKey
{
}
