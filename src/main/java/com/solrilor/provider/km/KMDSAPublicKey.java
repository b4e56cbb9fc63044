package com.solrilor.provider.km;

/**
 * A DSA public key held in the security world.
 */
public class KMDSAPublicKey implements KMKey
{
}
