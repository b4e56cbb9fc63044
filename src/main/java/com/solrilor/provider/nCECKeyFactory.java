/*
 * Builds EC keys on the device, with the key types and ACL masks fixed by the subclass
 * constructor. createFactory picks the subclass from an algorithm name. toPublic and toPrivate
 * decode X.509 or PKCS#8 encodings into JCA specs, have Conversions build device data for the
 * stored type, and import it through nCKeyFactory.importKey. toSpec reads W or S and the curve
 * params back from any EC key.
 */
package com.solrilor.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * EC keys on the named curves from ECPublicKeySpec, ECPrivateKeySpec, X.509 and PKCS#8; the
 * subclass decides whether they are ECDSA or ECDH keys.
 */
public class nCECKeyFactory extends nCKeyFactory
{
	/**
	 * Each subclass passes its own values: nCECDSAKeyFactory passes types 46 and 47, and
	 * nCECDHKeyFactory passes 49 and 48. These values decide both the data layout Conversions
	 * builds and the ACL of the imported key.
	 */
	private long fPublicType;
	private long fPrivateType;
	private long fPublicPerms;
	private long fPrivatePerms;

	protected nCECKeyFactory(long publicType, long privateType, long publicPerms, long privatePerms)
	{
		fPublicType = publicType;
		fPrivateType = privateType;
		fPublicPerms = publicPerms;
		fPrivatePerms = privatePerms;
	}

	/**
	 * The factory for a key algorithm: "ECDH" gives ECDH keys, "EC" and "ECDSA" ECDSA keys.
	 */
	public static nCECKeyFactory createFactory(String alg)
	{
		// Any name other than ECDH gives an ECDSA factory, including names the provider does not
		// know. A null name throws NullPointerException.
		if (alg.equalsIgnoreCase("ECDH"))
			return new nCECDHKeyFactory();
		return new nCECDSAKeyFactory();
	}

	Key toPublic(KeySpec keySpec) throws InvalidKeySpecException
	{
		if (keySpec instanceof X509EncodedKeySpec)
			keySpec = X509Conv.toECPublic((X509EncodedKeySpec) keySpec);
		if (!(keySpec instanceof ECPublicKeySpec))
			return null;
		ECPublicKeySpec s = (ECPublicKeySpec) keySpec;
		try
		{
			// The same type goes to Conversions and to importKey, so the data matches the type the
			// device is told. Only the data part of the converted result is imported.
			return importKey(fPublicType, Conversions.fromECPublicKeyParams(s.getW(), s.getParams(), fPublicType).data,
				fPublicPerms);
		}
		catch (InvalidKeyException e)
		{
			// Conversion failures are rethrown as InvalidKeySpecException, the exception
			// KeyFactory callers expect, with the cause kept.
			throw new InvalidKeySpecException(e.getMessage(), e);
		}
	}

	Key toPrivate(KeySpec keySpec) throws InvalidKeySpecException
	{
		// Unlike the X.509 branch, PKCS8Conv here takes the raw encoded bytes rather than the spec
		// object.
		if (keySpec instanceof PKCS8EncodedKeySpec)
			keySpec = PKCS8Conv.toECPrivate(((PKCS8EncodedKeySpec) keySpec).getEncoded());
		if (!(keySpec instanceof ECPrivateKeySpec))
			return null;
		ECPrivateKeySpec s = (ECPrivateKeySpec) keySpec;
		try
		{
			return importKey(fPrivateType, Conversions.fromECPrivateKeyParams(s.getS(), s.getParams(), fPrivateType).data,
				fPrivatePerms);
		}
		catch (InvalidKeyException e)
		{
			throw new InvalidKeySpecException(e.getMessage(), e);
		}
	}

	KeySpec toSpec(Key key, Class<?> keySpec)
	{
		// The params object from the key is passed on as it is, so the spec describes the same
		// curve as the key.
		if (key instanceof ECPublicKey && keySpec.isAssignableFrom(ECPublicKeySpec.class))
			return new ECPublicKeySpec(((ECPublicKey) key).getW(), ((ECPublicKey) key).getParams());
		if (key instanceof ECPrivateKey && keySpec.isAssignableFrom(ECPrivateKeySpec.class))
			return new ECPrivateKeySpec(((ECPrivateKey) key).getS(), ((ECPrivateKey) key).getParams());
		return null;
	}
}
