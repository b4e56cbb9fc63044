package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * An HMAC-SHA512 key held in the security world.
 */
public class KMHmacSHA512Key extends KMSecretKey
{
	KMHmacSHA512Key(Key key, M_KeyID id)
	{
		super(key, id, "HmacSHA512");
	}
}
