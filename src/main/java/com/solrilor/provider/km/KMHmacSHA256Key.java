package com.solrilor.provider.km;

/**
 * An HMAC-SHA256 key held in the security world.
 */
public class KMHmacSHA256Key implements KMKey
{
}
