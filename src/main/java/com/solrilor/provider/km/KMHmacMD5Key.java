package com.solrilor.provider.km;

/**
 * An HMAC-MD5 key held in the security world.
 */
public class KMHmacMD5Key implements KMKey
{
}
