package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.provider.CoreSecretKey;

/**
 * A secret or HMAC key held in the security world: the base of the KM secret key classes.
 */
public abstract class KMSecretKey extends CoreSecretKey implements KMKey
{
	private Key fKey;

	protected KMSecretKey(Key key, M_KeyID id, String algorithm)
	{
		super(id, algorithm);
		fKey = key;
	}

	public Key getKey()
	{
		return fKey;
	}
}
