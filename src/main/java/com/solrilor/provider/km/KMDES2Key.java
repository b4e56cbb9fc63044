package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * A two-key triple DES key held in the security world.
 */
public class KMDES2Key extends KMSecretKey
{
	KMDES2Key(Key key, M_KeyID id)
	{
		super(key, id, "DES2");
	}
}
