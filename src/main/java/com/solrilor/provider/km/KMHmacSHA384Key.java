package com.solrilor.provider.km;

/**
 * An HMAC-SHA384 key held in the security world.
 */
public class KMHmacSHA384Key implements KMKey
{
}
