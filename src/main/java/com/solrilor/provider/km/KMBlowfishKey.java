package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * A Blowfish key held in the security world.
 */
public class KMBlowfishKey extends KMSecretKey
{
	KMBlowfishKey(Key key, M_KeyID id)
	{
		super(key, id, "Blowfish");
	}
}
