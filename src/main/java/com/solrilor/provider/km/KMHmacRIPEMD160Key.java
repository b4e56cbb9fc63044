package com.solrilor.provider.km;

/**
 * An HMAC-RIPEMD160 key held in the security world.
 */
public class KMHmacRIPEMD160Key implements KMKey
{
}
