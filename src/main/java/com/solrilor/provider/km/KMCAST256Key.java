package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyID;

/**
 * A CAST256 (CAST6) key held in the security world.
 */
public class KMCAST256Key extends KMSecretKey
{
	KMCAST256Key(Key key, M_KeyID id)
	{
		super(key, id, "CAST256");
	}
}
