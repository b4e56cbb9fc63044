package com.solrilor.provider;

import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.spec.DHPrivateKeySpec;

/**
 * PKCS#8 encodings of DH, DSA, RSA and EC private keys.
 */
public class PKCS8Conv
{
	public static PKCS8EncodedKeySpec fromDHPrivate(DHPrivateKeySpec spec)
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static PKCS8EncodedKeySpec fromDSAPrivate(DSAPrivateKeySpec spec) throws InvalidKeySpecException
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static PKCS8EncodedKeySpec fromRSAPrivate(RSAPrivateCrtKeySpec spec)
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static PKCS8EncodedKeySpec fromECPrivate(ECPrivateKeySpec spec) throws InvalidKeySpecException
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static DHPrivateKeySpec toDHPrivate(PKCS8EncodedKeySpec spec) throws InvalidKeySpecException
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static DSAPrivateKeySpec toDSAPrivate(PKCS8EncodedKeySpec spec) throws InvalidKeySpecException
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static RSAPrivateKeySpec toRSAPrivate(PKCS8EncodedKeySpec spec) throws InvalidKeySpecException
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static ECPrivateKeySpec toECPrivate(byte[] encoded) throws InvalidKeySpecException
	{
		throw new UnsupportedOperationException("issue C");
	}
}
