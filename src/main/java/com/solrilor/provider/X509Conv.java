package com.solrilor.provider;

import java.security.GeneralSecurityException;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * X.509 SubjectPublicKeyInfo encodings of RSA, DSA, DH and EC public keys.
 */
public class X509Conv
{
	public static X509EncodedKeySpec fromRSAPublic(RSAPublicKeySpec spec)
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static X509EncodedKeySpec fromDSAPublic(DSAPublicKeySpec spec)
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static X509EncodedKeySpec fromDHPublic(DHPublicKeySpec spec)
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static X509EncodedKeySpec fromECPublic(ECPublicKeySpec spec, String oid) throws GeneralSecurityException
	{
		throw new UnsupportedOperationException("issue C");
	}
}
