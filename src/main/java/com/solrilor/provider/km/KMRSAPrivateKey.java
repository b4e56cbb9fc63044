package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.provider.CoreRSAPrivateKey;

/**
 * An RSA private key held in the security world.
 */
public class KMRSAPrivateKey extends CoreRSAPrivateKey implements KMKey
{
	private Key fKey;

	KMRSAPrivateKey(Key key, M_KeyID id)
	{
		super(id);
		fKey = key;
	}

	public Key getKey()
	{
		return fKey;
	}
}
