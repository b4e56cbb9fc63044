package com.solrilor.provider.km;

/**
 * An HMAC-SHA224 key held in the security world.
 */
public class KMHmacSHA224Key implements KMKey
{
}
