package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * An HMAC-SHA256 key held in the security world.
 */
public class KMHmacSHA256Key extends KMSecretKey
{
	KMHmacSHA256Key(Key key, M_KeyID id)
	{
		super(key, id, "HmacSHA256");
	}
}
