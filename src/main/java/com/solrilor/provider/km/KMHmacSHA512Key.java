package com.solrilor.provider.km;

/**
 * An HMAC-SHA512 key held in the security world.
 */
public class KMHmacSHA512Key implements KMKey
{
}
