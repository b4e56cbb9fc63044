package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.provider.CoreECDSAPrivateKey;

/**
 * An ECDSA private key held in the security world.
 */
public class KMECDSAPrivateKey extends CoreECDSAPrivateKey implements KMKey
{
	private Key fKey;

	KMECDSAPrivateKey(Key key, M_KeyID id)
	{
		super(id);
		fKey = key;
	}

	public Key getKey()
	{
		return fKey;
	}
}
