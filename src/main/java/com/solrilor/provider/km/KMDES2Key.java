package com.solrilor.provider.km;

/**
 * A two-key triple-DES key held in the security world.
 */
public class KMDES2Key implements KMKey
{
}
