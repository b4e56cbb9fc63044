package com.solrilor.provider.km;

/**
 * A key held in the security world, usable only on the device.
 */
public interface KMKey
{
}
