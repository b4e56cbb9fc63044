package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyID;

/**
 * A key loaded on the device, known by its key ID. Ciphers use such keys as they are and import
 * any other key first (nCImportedKey).
 */
public interface nCKey
{
	M_KeyID getKeyID();

	/**
	 * Key size in bits.
	 */
	int getKeySize();
}
