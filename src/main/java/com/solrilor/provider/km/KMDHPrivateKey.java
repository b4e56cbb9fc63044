package com.solrilor.provider.km;

/**
 * A DH private key held in the security world.
 */
public class KMDHPrivateKey implements KMKey
{
}
