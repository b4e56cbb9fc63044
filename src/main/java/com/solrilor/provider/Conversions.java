package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_ECCurve;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyType_Data_ECPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_ECPublic;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;

/**
 * Converts between JCA key values and the device's key data (EC keys, RSA bignums).
 */
public class Conversions
{
	public static M_KeyData fromECPublicKeyParams(ECPoint w, ECParameterSpec params, long keyType) throws InvalidKeyException
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static M_KeyData fromECPrivateKeyParams(BigInteger s, ECParameterSpec params, long keyType) throws InvalidKeyException
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static ECPrivateKeySpec toECPrivate(M_KeyType_Data_ECPrivate data)
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static ECPublicKeySpec toECPublic(M_KeyType_Data_ECPublic data)
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static ECParameterSpec toECParameterSpec(M_ECCurve curve)
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static M_Bignum toRSABignum(byte[] data)
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static byte[] fromRSABignum(M_Bignum m, int length)
	{
		throw new UnsupportedOperationException("issue C");
	}

	public static int getByteLength(int bits)
	{
		throw new UnsupportedOperationException("issue C");
	}
}
