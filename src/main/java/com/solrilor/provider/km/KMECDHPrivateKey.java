package com.solrilor.provider.km;

/**
 * An ECDH private key held in the security world.
 */
public class KMECDHPrivateKey implements KMKey
{
}
