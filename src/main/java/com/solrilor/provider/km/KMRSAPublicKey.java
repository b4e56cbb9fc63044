package com.solrilor.provider.km;

/**
 * An RSA public key held in the security world.
 */
public class KMRSAPublicKey implements KMKey
{
}
