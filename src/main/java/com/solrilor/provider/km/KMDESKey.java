package com.solrilor.provider.km;

/**
 * A DES key held in the security world.
 */
public class KMDESKey implements KMKey
{
}
