package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * An HMAC-SHA224 key held in the security world.
 */
public class KMHmacSHA224Key extends KMSecretKey
{
	KMHmacSHA224Key(Key key, M_KeyID id)
	{
		super(key, id, "HmacSHA224");
	}
}
