/*
 * Turns key specs into SecretKeySpec keys of one fixed algorithm name and byte length, and turns
 * them back again. engineGenerateSecret holds the only name and length check. engineTranslateKey
 * rebuilds a key through it, and engineGetKeySpec translates first, so every path enforces the
 * same length. The no-argument constructor fixes DES at 8 bytes, and subclasses pass their own
 * pair.
 */
package com.solrilor.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secret key factory for DES keys; DES2 and DESede subclass it. Keys are SecretKeySpec keys,
 * which the ciphers import onto the device when they use them.
 */
public class DESSecretKeyFactoryImpl extends SecretKeyFactorySpi
{
	protected String fAlgorithm;
	protected int fKeyLength;

	public DESSecretKeyFactoryImpl()
	{
		this("DES", 8);
	}

	protected DESSecretKeyFactoryImpl(String algorithm, int keyLength)
	{
		fAlgorithm = algorithm;
		fKeyLength = keyLength;
	}

	/**
	 * Takes a SecretKeySpec of this algorithm, a DESKeySpec (DES) or a DESedeKeySpec (DESede).
	 */
	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException
	{
		int df = Utils.getDebug().debugFunc(this, "engineGenerateSecret", keySpec);
		byte[] key;
		// DESKeySpec is taken only at length 8 and DESedeKeySpec only at 24. A DES2 factory (16)
		// takes neither, only a SecretKeySpec named DES2 in any letter case.
		if (keySpec instanceof DESKeySpec && fKeyLength == 8)
			key = ((DESKeySpec) keySpec).getKey();
		else if (keySpec instanceof DESedeKeySpec && fKeyLength == 24)
			key = ((DESedeKeySpec) keySpec).getKey();
		else if (keySpec instanceof SecretKeySpec && ((SecretKeySpec) keySpec).getAlgorithm().equalsIgnoreCase(fAlgorithm))
			key = ((SecretKeySpec) keySpec).getEncoded();
		else
			key = null;
		// A matching spec of the wrong size is refused here, for example a 24-byte SecretKeySpec
		// named DES; so is any spec that matched no branch.
		if (key == null || key.length != fKeyLength) {
			InvalidKeySpecException e = new InvalidKeySpecException("Unsupported key specification for " + fAlgorithm);
			Utils.getDebug().debugFuncException(df, e);
			throw e;
		}
		// The result is a plain SecretKeySpec under this factory's name, whatever the input spec's
		// own name or case was.
		SecretKey result = new SecretKeySpec(key, fAlgorithm);
		Utils.getDebug().debugFuncEnd(df, this, result);
		return result;
	}

	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException
	{
		int df = Utils.getDebug().debugFunc(this, "engineGetKeySpec", key, keySpec);
		try {
			KeySpec result;
			// Translating first means a key of the wrong name or length fails before any spec is
			// built.
			byte[] bytes = engineTranslateKey(key).getEncoded();
			// isAssignableFrom is tried with SecretKeySpec first, so a request for KeySpec or
			// Object also gets a SecretKeySpec.
			if (keySpec.isAssignableFrom(SecretKeySpec.class))
				result = new SecretKeySpec(bytes, fAlgorithm);
			else if (keySpec.isAssignableFrom(DESKeySpec.class) && fKeyLength == 8)
				result = new DESKeySpec(bytes);
			else if (keySpec.isAssignableFrom(DESedeKeySpec.class) && fKeyLength == 24)
				result = new DESedeKeySpec(bytes);
			else
				throw new InvalidKeySpecException("Unsupported key specification " + keySpec.getName() + " for " + fAlgorithm);
			Utils.getDebug().debugFuncEnd(df, this, result);
			return result;
		} catch (InvalidKeyException e) {
			// A translation failure is rethrown as InvalidKeySpecException that carries only the
			// message.
			InvalidKeySpecException ikse = new InvalidKeySpecException(e.getMessage());
			Utils.getDebug().debugFuncException(df, ikse);
			throw ikse;
		} catch (InvalidKeySpecException e) {
			Utils.getDebug().debugFuncException(df, e);
			throw e;
		}
	}

	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException
	{
		try {
			// Re-wraps the key's encoded bytes under its own algorithm name, so any SecretKey
			// meets the same name and length check as a spec does.
			return engineGenerateSecret(new SecretKeySpec(key.getEncoded(), key.getAlgorithm()));
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}
}
