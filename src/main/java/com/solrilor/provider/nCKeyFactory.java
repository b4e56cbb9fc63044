package com.solrilor.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Base of the key factories. Keys made from specs are imported onto the device and come back as
 * CoreKey objects; X.509 and PKCS#8 specs are the keys' own encodings.
 */
abstract class nCKeyFactory extends KeyFactorySpi
{
	/**
	 * The key held on the device for the spec, or null for a spec of another type.
	 */
	abstract Key toPublic(KeySpec keySpec) throws InvalidKeySpecException;

	abstract Key toPrivate(KeySpec keySpec) throws InvalidKeySpecException;

	/**
	 * The algorithm's own spec of the key, or null for a spec or key of another type.
	 */
	abstract KeySpec toSpec(Key key, Class<?> keySpec);

	/**
	 * Imports the key data with the ACL perms and returns the key held on the device.
	 */
	static Key importKey(long type, Object data, long perms) throws InvalidKeySpecException
	{
		try
		{
			return CoreKey.getInstance(Utils.importKey(Conversions.toKeyData(type, data), perms));
		}
		catch (GeneralSecurityException e)
		{
			throw new InvalidKeySpecException(e.getMessage(), e);
		}
	}

	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
	{
		int df = Utils.getDebug().debugFunc(this, "engineGeneratePublic", keySpec);
		try
		{
			PublicKey ret = (PublicKey) check(toPublic(keySpec), keySpec);
			Utils.getDebug().debugFuncEnd(df, this, ret);
			return ret;
		}
		catch (InvalidKeySpecException e)
		{
			Utils.getDebug().debugFuncException(df, e);
			throw e;
		}
	}

	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
	{
		int df = Utils.getDebug().debugFunc(this, "engineGeneratePrivate", keySpec);
		try
		{
			PrivateKey ret = (PrivateKey) check(toPrivate(keySpec), keySpec);
			Utils.getDebug().debugFuncEnd(df, this, ret);
			return ret;
		}
		catch (InvalidKeySpecException e)
		{
			Utils.getDebug().debugFuncException(df, e);
			throw e;
		}
	}

	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException
	{
		int df = Utils.getDebug().debugFunc(this, "engineGetKeySpec", key, keySpec);
		try
		{
			Object ret;
			if (key instanceof PublicKey && keySpec.isAssignableFrom(X509EncodedKeySpec.class))
				ret = new X509EncodedKeySpec(key.getEncoded());
			else if (key instanceof PrivateKey && keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class))
				ret = new PKCS8EncodedKeySpec(key.getEncoded());
			else
				ret = check(toSpec(key, keySpec), keySpec);
			Utils.getDebug().debugFuncEnd(df, this, ret);
			return keySpec.cast(ret);
		}
		catch (InvalidKeySpecException e)
		{
			Utils.getDebug().debugFuncException(df, e);
			throw e;
		}
	}

	/**
	 * Keys held on the device are kept; others are imported through their encodings.
	 */
	protected Key engineTranslateKey(Key key) throws InvalidKeyException
	{
		int df = Utils.getDebug().debugFunc(this, "engineTranslateKey", key);
		Key ret = key;
		try
		{
			if (key instanceof PublicKey && !(key instanceof CoreKey))
				ret = engineGeneratePublic(new X509EncodedKeySpec(key.getEncoded()));
			else if (!(key instanceof CoreKey))
				ret = engineGeneratePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
		}
		catch (InvalidKeySpecException e)
		{
			InvalidKeyException ex = new InvalidKeyException(e.getMessage(), e);
			Utils.getDebug().debugFuncException(df, ex);
			throw ex;
		}
		Utils.getDebug().debugFuncEnd(df, this, ret);
		return ret;
	}

	/**
	 * Refuses a spec of another type (result null).
	 */
	private static Object check(Object result, Object keySpec) throws InvalidKeySpecException
	{
		if (result == null)
			throw new InvalidKeySpecException("Unsupported key specification "
				+ (keySpec instanceof Class ? ((Class<?>) keySpec).getName() : keySpec.getClass().getName()));
		return result;
	}
}
