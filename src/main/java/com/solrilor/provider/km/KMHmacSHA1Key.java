package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * An HMAC-SHA1 key held in the security world.
 */
public class KMHmacSHA1Key extends KMSecretKey
{
	KMHmacSHA1Key(Key key, M_KeyID id)
	{
		super(key, id, "HmacSHA1");
	}
}
