package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * An HMAC-SHA384 key held in the security world.
 */
public class KMHmacSHA384Key extends KMSecretKey
{
	KMHmacSHA384Key(Key key, M_KeyID id)
	{
		super(key, id, "HmacSHA384");
	}
}
