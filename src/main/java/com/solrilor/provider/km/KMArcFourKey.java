package com.solrilor.provider.km;

/**
 * An ArcFour (RC4) key held in the security world.
 */
public class KMArcFourKey implements KMKey
{
}
