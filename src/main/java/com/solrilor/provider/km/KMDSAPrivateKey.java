package com.solrilor.provider.km;

/**
 * A DSA private key held in the security world.
 */
public class KMDSAPrivateKey implements KMKey
{
}
