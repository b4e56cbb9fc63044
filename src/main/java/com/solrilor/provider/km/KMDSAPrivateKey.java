package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.provider.CoreDSAPrivateKey;

/**
 * A DSA private key held in the security world.
 */
public class KMDSAPrivateKey extends CoreDSAPrivateKey implements KMKey
{
	private Key fKey;

	KMDSAPrivateKey(Key key, M_KeyID id)
	{
		super(id);
		fKey = key;
	}

	public Key getKey()
	{
		return fKey;
	}
}
