package com.solrilor.provider.km;

/**
 * A CAST6 key held in the security world.
 */
public class KMCAST256Key implements KMKey
{
}
