package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.provider.CoreDHPublicKey;

/**
 * A DH public key held in the security world.
 */
public class KMDHPublicKey extends CoreDHPublicKey implements KMKey
{
	private Key fKey;

	KMDHPublicKey(Key key, M_KeyID id)
	{
		super(id);
		fKey = key;
	}

	public Key getKey()
	{
		return fKey;
	}
}
