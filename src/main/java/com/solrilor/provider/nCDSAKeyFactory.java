package com.solrilor.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public class nCDSAKeyFactory extends KeyFactorySpi
{
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
	{
		throw new UnsupportedOperationException("issue C");
	}

	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
	{
		throw new UnsupportedOperationException("issue C");
	}

	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException
	{
		throw new UnsupportedOperationException("issue C");
	}

	protected Key engineTranslateKey(Key key) throws InvalidKeyException
	{
		throw new UnsupportedOperationException("issue C");
	}
}
