package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * A Serpent key held in the security world.
 */
public class KMSerpentKey extends KMSecretKey
{
	KMSerpentKey(Key key, M_KeyID id)
	{
		super(key, id, "Serpent");
	}
}
