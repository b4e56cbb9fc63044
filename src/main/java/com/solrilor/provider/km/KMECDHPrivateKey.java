package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.provider.CoreECDHPrivateKey;

/**
 * An ECDH private key held in the security world.
 */
public class KMECDHPrivateKey extends CoreECDHPrivateKey implements KMKey
{
	private Key fKey;

	KMECDHPrivateKey(Key key, M_KeyID id)
	{
		super(id);
		fKey = key;
	}

	public Key getKey()
	{
		return fKey;
	}
}
