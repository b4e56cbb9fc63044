package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.provider.CoreECDHPublicKey;

/**
 * An ECDH public key held in the security world.
 */
public class KMECDHPublicKey extends CoreECDHPublicKey implements KMKey
{
	private Key fKey;

	KMECDHPublicKey(Key key, M_KeyID id)
	{
		super(id);
		fKey = key;
	}

	public Key getKey()
	{
		return fKey;
	}
}
