package com.solrilor.provider.km;

/**
 * A triple-DES key held in the security world.
 */
public class KMDESedeKey implements KMKey
{
}
