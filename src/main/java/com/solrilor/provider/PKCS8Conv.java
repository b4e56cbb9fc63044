/*
 * Each from method builds DER with the inherited der, derInt and derOid helpers and wraps the
 * result through encode. Each to method splits the encoding with decode, which checks the
 * algorithm OID, and then reads the parameter and key fields by position, so the element order
 * written on encoding is the order read back. Curve names and OIDs for EC go through Conversions.
 * Besides the EC private key and the OID check, nothing in a decoded encoding is validated.
 */
package com.solrilor.provider;

import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.spec.DHPrivateKeySpec;

/**
 * PKCS#8 encodings of DH, DSA, RSA and EC private keys: SEQUENCE { INTEGER 0, SEQUENCE {
 * algorithm OID, parameters }, OCTET STRING key }. The algorithms and parameters are those of
 * X509Conv.
 */
public class PKCS8Conv extends Asn1
{
	public static PKCS8EncodedKeySpec fromDHPrivate(DHPrivateKeySpec spec)
	{
		// DH parameters are SEQUENCE {p, g}, and the key octets hold INTEGER x.
		return encode(X509Conv.DH_OID, der(0x30, derInt(spec.getP()), derInt(spec.getG())), derInt(spec.getX()));
	}

	public static PKCS8EncodedKeySpec fromDSAPrivate(DSAPrivateKeySpec spec)
	{
		// DSA parameters are SEQUENCE {p, q, g}, and the key octets hold INTEGER x.
		return encode(X509Conv.DSA_OID, der(0x30, derInt(spec.getP()), derInt(spec.getQ()), derInt(spec.getG())),
			derInt(spec.getX()));
	}

	public static PKCS8EncodedKeySpec fromRSAPrivate(RSAPrivateCrtKeySpec spec)
	{
		// The key is a SEQUENCE with version 0 followed by n, e, d, p, q, dP, dQ, qInv, the
		// positions toRSAPrivate reads back as v[1] to v[8].
		return encode(X509Conv.RSA_OID, X509Conv.NULL, der(0x30, derInt(BigInteger.ZERO), derInt(spec.getModulus()),
			derInt(spec.getPublicExponent()), derInt(spec.getPrivateExponent()), derInt(spec.getPrimeP()),
			derInt(spec.getPrimeQ()), derInt(spec.getPrimeExponentP()), derInt(spec.getPrimeExponentQ()),
			derInt(spec.getCrtCoefficient())));
	}

	/**
	 * The parameters are the named curve's OID, the key SEQUENCE { INTEGER 1, OCTET STRING s } with s
	 * as long as the curve order.
	 */
	public static PKCS8EncodedKeySpec fromECPrivate(ECPrivateKeySpec spec) throws InvalidKeySpecException
	{
		ECParameterSpec params = spec.getParams();
		// s is written at a fixed width taken from the curve order's bit length, so a small s
		// keeps its leading zero bytes.
		byte[] s = unsigned(spec.getS(), Conversions.getByteLength(params.getOrder().bitLength()));
		// Element [1] of getCurve is written as the curve OID; decoding looks the curve up again
		// by that OID.
		return encode(X509Conv.EC_OID, derOid(Conversions.getCurve(params)[1]),
			der(0x30, derInt(BigInteger.ONE), der(0x04, s)));
	}

	public static DHPrivateKeySpec toDHPrivate(PKCS8EncodedKeySpec spec) throws InvalidKeySpecException
	{
		// k[0] is the parameters SEQUENCE and k[1] the contents of the key OCTET STRING, here the
		// DER INTEGER x.
		byte[][] k = decode(spec.getEncoded(), X509Conv.DH_OID);
		byte[][] p = elements(k[0]);
		return new DHPrivateKeySpec(integer(k[1]), integer(p[0]), integer(p[1]));
	}

	public static DSAPrivateKeySpec toDSAPrivate(PKCS8EncodedKeySpec spec) throws InvalidKeySpecException
	{
		byte[][] k = decode(spec.getEncoded(), X509Conv.DSA_OID);
		byte[][] p = elements(k[0]);
		return new DSAPrivateKeySpec(integer(k[1]), integer(p[0]), integer(p[1]), integer(p[2]));
	}

	/**
	 * Gives an RSAPrivateCrtKeySpec.
	 */
	public static RSAPrivateKeySpec toRSAPrivate(PKCS8EncodedKeySpec spec) throws InvalidKeySpecException
	{
		// v[0] is the version and is skipped; only the eight CRT values are read.
		byte[][] v = elements(decode(spec.getEncoded(), X509Conv.RSA_OID)[1]);
		return new RSAPrivateCrtKeySpec(integer(v[1]), integer(v[2]), integer(v[3]), integer(v[4]),
			integer(v[5]), integer(v[6]), integer(v[7]), integer(v[8]));
	}

	/**
	 * This takes raw bytes instead of a key spec. In the inner SEQUENCE, v[0] (the version) is
	 * skipped and v[1] must be an OCTET STRING, read as unsigned s; any later elements are
	 * ignored.
	 */
	public static ECPrivateKeySpec toECPrivate(byte[] encoded) throws InvalidKeySpecException
	{
		byte[][] k = decode(encoded, X509Conv.EC_OID);
		byte[][] v = elements(k[1]);
		return new ECPrivateKeySpec(new BigInteger(1, content(v[1], 0x04)),
			Conversions.toECParameterSpec(Conversions.getCurve(oid(k[0]))[0]));
	}

	private static PKCS8EncodedKeySpec encode(String oid, byte[] params, byte[] key)
	{
		// The version INTEGER is always 0 here.
		return new PKCS8EncodedKeySpec(der(0x30, derInt(BigInteger.ZERO), der(0x30, derOid(oid), params),
			der(0x04, key)));
	}

	/**
	 * Checks the algorithm OID; returns the parameters element and the key.
	 */
	private static byte[][] decode(byte[] encoded, String oid) throws InvalidKeySpecException
	{
		// info[0] (the version) is not checked, and elements after info[2] are ignored.
		byte[][] info = elements(encoded);
		byte[][] alg = elements(info[1]);
		if (!oid(alg[0]).equals(oid))
			throw new InvalidKeySpecException("Expected a key of algorithm " + oid + ", not " + oid(alg[0]));
		// The last element of the algorithm SEQUENCE is taken as the parameters, so if only the
		// OID is present the OID element itself is returned.
		return new byte[][] {alg[alg.length - 1], content(info[2], 0x04)};
	}
}
