package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyID;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * A key from outside the provider, imported onto the device.
 */
public class nCImportedKey implements nCKey
{
	public nCImportedKey(Key key) throws InvalidKeyException
	{
		throw new UnsupportedOperationException("issue B");
	}

	public M_KeyID getKeyID()
	{
		throw new UnsupportedOperationException("issue B");
	}

	public int getKeySize()
	{
		throw new UnsupportedOperationException("issue B");
	}
}
