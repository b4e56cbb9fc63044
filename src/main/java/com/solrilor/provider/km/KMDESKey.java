package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * A DES key held in the security world.
 */
public class KMDESKey extends KMSecretKey
{
	KMDESKey(Key key, M_KeyID id)
	{
		super(key, id, "DES");
	}
}
