package com.solrilor.provider.km;

/**
 * An ECDSA public key held in the security world.
 */
public class KMECDSAPublicKey implements KMKey
{
}
