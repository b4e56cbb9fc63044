package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * An HMAC-MD5 key held in the security world.
 */
public class KMHmacMD5Key extends KMSecretKey
{
	KMHmacMD5Key(Key key, M_KeyID id)
	{
		super(key, id, "HmacMD5");
	}
}
