package com.solrilor.provider.km;

/**
 * A Rijndael (AES) key held in the security world.
 */
public class KMRijndaelKey implements KMKey
{
}
