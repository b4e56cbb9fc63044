package com.solrilor.provider.km;

/**
 * A DH public key held in the security world.
 */
public class KMDHPublicKey implements KMKey
{
}
