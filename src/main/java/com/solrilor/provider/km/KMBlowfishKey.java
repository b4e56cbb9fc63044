package com.solrilor.provider.km;

/**
 * A Blowfish key held in the security world.
 */
public class KMBlowfishKey implements KMKey
{
}
