package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyID;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * A key object on the device, made into a JCA key of the matching type.
 */
public class CoreKey
{
	public static CoreKey getInstance(M_KeyID id) throws NoSuchAlgorithmException, InvalidKeyException
	{
		throw new UnsupportedOperationException("issue C");
	}
}
