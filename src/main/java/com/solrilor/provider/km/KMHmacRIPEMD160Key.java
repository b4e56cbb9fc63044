package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * An HMAC-RIPEMD160 key held in the security world.
 */
public class KMHmacRIPEMD160Key extends KMSecretKey
{
	KMHmacRIPEMD160Key(Key key, M_KeyID id)
	{
		super(key, id, "HmacRIPEMD160");
	}
}
