package com.solrilor.provider.km;

/**
 * A Twofish key held in the security world.
 */
public class KMTwofishKey implements KMKey
{
}
