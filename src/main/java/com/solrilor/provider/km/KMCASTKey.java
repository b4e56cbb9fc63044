package com.solrilor.provider.km;

/**
 * A CAST5 key held in the security world.
 */
public class KMCASTKey implements KMKey
{
}
