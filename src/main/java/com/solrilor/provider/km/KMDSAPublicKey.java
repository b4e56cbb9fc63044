package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.provider.CoreDSAPublicKey;

/**
 * A DSA public key held in the security world.
 */
public class KMDSAPublicKey extends CoreDSAPublicKey implements KMKey
{
	private Key fKey;

	KMDSAPublicKey(Key key, M_KeyID id)
	{
		super(id);
		fKey = key;
	}

	public Key getKey()
	{
		return fKey;
	}
}
