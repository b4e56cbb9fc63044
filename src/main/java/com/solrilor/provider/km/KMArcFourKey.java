package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * An ArcFour (RC4) key held in the security world.
 */
public class KMArcFourKey extends KMSecretKey
{
	KMArcFourKey(Key key, M_KeyID id)
	{
		super(key, id, "ArcFour");
	}
}
