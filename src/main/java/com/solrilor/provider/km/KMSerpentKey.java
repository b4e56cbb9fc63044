package com.solrilor.provider.km;

/**
 * A Serpent key held in the security world.
 */
public class KMSerpentKey implements KMKey
{
}
