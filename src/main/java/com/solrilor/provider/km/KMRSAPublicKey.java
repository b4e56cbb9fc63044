package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.provider.CoreRSAPublicKey;

/**
 * An RSA public key held in the security world.
 */
public class KMRSAPublicKey extends CoreRSAPublicKey implements KMKey
{
	private Key fKey;

	KMRSAPublicKey(Key key, M_KeyID id)
	{
		super(id);
		fKey = key;
	}

	public Key getKey()
	{
		return fKey;
	}
}
