package com.solrilor.provider.km;

import com.solrilor.nfast.NFException;

/**
 * No key, softcard or card set of the requested name or hash is in the security world.
 */
public class KMNoSuchKeyException extends NFException
{
	public KMNoSuchKeyException(String message)
	{
		super(message);
	}
}
