package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * A CAST (CAST5) key held in the security world.
 */
public class KMCASTKey extends KMSecretKey
{
	KMCASTKey(Key key, M_KeyID id)
	{
		super(key, id, "CAST");
	}
}
