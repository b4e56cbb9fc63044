package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * A Twofish key held in the security world.
 */
public class KMTwofishKey extends KMSecretKey
{
	KMTwofishKey(Key key, M_KeyID id)
	{
		super(key, id, "Twofish");
	}
}
