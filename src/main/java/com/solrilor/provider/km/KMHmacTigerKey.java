package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * An HMAC-Tiger key held in the security world.
 */
public class KMHmacTigerKey extends KMSecretKey
{
	KMHmacTigerKey(Key key, M_KeyID id)
	{
		super(key, id, "HmacTiger");
	}
}
