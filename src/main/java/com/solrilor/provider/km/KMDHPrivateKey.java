package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.provider.CoreDHPrivateKey;

/**
 * A DH private key held in the security world.
 */
public class KMDHPrivateKey extends CoreDHPrivateKey implements KMKey
{
	private Key fKey;

	KMDHPrivateKey(Key key, M_KeyID id)
	{
		super(id);
		fKey = key;
	}

	public Key getKey()
	{
		return fKey;
	}
}
