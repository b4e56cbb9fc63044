package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.provider.CoreECDSAPublicKey;

/**
 * An ECDSA public key held in the security world.
 */
public class KMECDSAPublicKey extends CoreECDSAPublicKey implements KMKey
{
	private Key fKey;

	KMECDSAPublicKey(Key key, M_KeyID id)
	{
		super(id);
		fKey = key;
	}

	public Key getKey()
	{
		return fKey;
	}
}
