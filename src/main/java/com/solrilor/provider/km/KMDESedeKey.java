package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * A triple DES key held in the security world.
 */
public class KMDESedeKey extends KMSecretKey
{
	KMDESedeKey(Key key, M_KeyID id)
	{
		super(key, id, "DESede");
	}
}
