package com.solrilor.provider.km;

/**
 * An ECDH public key held in the security world.
 */
public class KMECDHPublicKey implements KMKey
{
}
