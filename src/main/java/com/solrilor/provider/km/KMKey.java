package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;

/**
 * A key held in the security world, usable only on the device.
 */
public interface KMKey
{
	/**
	 * The key of the security world (its protection, blobs and key IDs on the modules).
	 */
	Key getKey();
}
