package com.solrilor.provider.km;

/**
 * An HMAC-SHA1 key held in the security world.
 */
public class KMHmacSHA1Key implements KMKey
{
}
