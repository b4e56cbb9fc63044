package com.solrilor.provider.km;

/**
 * An HMAC-Tiger key held in the security world.
 */
public class KMHmacTigerKey implements KMKey
{
}
