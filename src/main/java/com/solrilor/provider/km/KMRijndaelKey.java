package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * A Rijndael (AES) key held in the security world.
 */
public class KMRijndaelKey extends KMSecretKey
{
	KMRijndaelKey(Key key, M_KeyID id)
	{
		super(key, id, "AES");
	}
}
