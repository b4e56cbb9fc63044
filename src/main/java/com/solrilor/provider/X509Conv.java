/*
 * Each from method builds the key's DER, and encode wraps it with its algorithm OID and parameters
 * in a BIT STRING. Each to method calls decode, which checks the OID and strips the BIT STRING's
 * leading byte, and then reads the fields by position. The OID constants and NULL are also used by
 * PKCS8Conv. EC keys are carried as uncompressed points only, with the curve found through
 * Conversions by OID.
 */
package com.solrilor.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * X.509 SubjectPublicKeyInfo encodings of RSA, DSA, DH and EC public keys: SEQUENCE { SEQUENCE {
 * algorithm OID, parameters }, BIT STRING key }.
 */
public class X509Conv extends Asn1
{
	/**
	 * OIDs are kept as dotted strings and compared with the output of oid() exactly as written.
	 */
	static final String RSA_OID = "1.2.840.113549.1.1.1";
	static final String DSA_OID = "1.2.840.10040.4.1";
	static final String DH_OID = "1.2.840.113549.1.3.1"; // PKCS#3 dhKeyAgreement
	static final String EC_OID = "1.2.840.10045.2.1";
	/**
	 * DER NULL, written as the RSA algorithm parameters.
	 */
	static final byte[] NULL = {0x05, 0x00};

	public static X509EncodedKeySpec fromRSAPublic(RSAPublicKeySpec spec)
	{
		// The key bits are the RSAPublicKey SEQUENCE {n, e}, read back as key[0] and key[1].
		return encode(RSA_OID, NULL, der(0x30, derInt(spec.getModulus()), derInt(spec.getPublicExponent())));
	}

	public static X509EncodedKeySpec fromDSAPublic(DSAPublicKeySpec spec)
	{
		// Parameters are SEQUENCE {p, q, g}, and the key bits hold INTEGER y.
		return encode(DSA_OID, der(0x30, derInt(spec.getP()), derInt(spec.getQ()), derInt(spec.getG())),
			derInt(spec.getY()));
	}

	public static X509EncodedKeySpec fromDHPublic(DHPublicKeySpec spec)
	{
		return encode(DH_OID, der(0x30, derInt(spec.getP()), derInt(spec.getG())), derInt(spec.getY()));
	}

	/**
	 * The parameters are the named curve's OID, the key the uncompressed point 04 | x | y.
	 */
	public static X509EncodedKeySpec fromECPublic(ECPublicKeySpec spec, String oid) throws GeneralSecurityException
	{
		ECParameterSpec params = spec.getParams();
		// Both coordinates take the field's byte length, so the point is 1 + 2 * len bytes long
		// and short coordinates keep leading zeros.
		int len = Conversions.getByteLength(params.getCurve().getField().getFieldSize());
		byte[] point = new byte[1 + 2 * len];
		point[0] = 0x04;
		System.arraycopy(unsigned(spec.getW().getAffineX(), len), 0, point, 1, len);
		System.arraycopy(unsigned(spec.getW().getAffineY(), len), 0, point, 1 + len, len);
		// Unlike the other from methods, the algorithm OID comes from the caller; toECPublic
		// accepts only EC_OID.
		return encode(oid, derOid(Conversions.getCurve(params)[1]), point);
	}

	public static RSAPublicKeySpec toRSAPublic(X509EncodedKeySpec spec) throws InvalidKeySpecException
	{
		// Element [1] is the BIT STRING content without its leading byte, here the RSAPublicKey
		// SEQUENCE.
		byte[][] key = elements(decode(spec, RSA_OID)[1]);
		return new RSAPublicKeySpec(integer(key[0]), integer(key[1]));
	}

	public static DSAPublicKeySpec toDSAPublic(X509EncodedKeySpec spec) throws InvalidKeySpecException
	{
		byte[][] k = decode(spec, DSA_OID);
		byte[][] p = elements(k[0]);
		return new DSAPublicKeySpec(integer(k[1]), integer(p[0]), integer(p[1]), integer(p[2]));
	}

	public static DHPublicKeySpec toDHPublic(X509EncodedKeySpec spec) throws InvalidKeySpecException
	{
		byte[][] k = decode(spec, DH_OID);
		byte[][] p = elements(k[0]);
		return new DHPublicKeySpec(integer(k[1]), integer(p[0]), integer(p[1]));
	}

	public static ECPublicKeySpec toECPublic(X509EncodedKeySpec spec) throws InvalidKeySpecException
	{
		byte[][] k = decode(spec, EC_OID);
		// Example: a 65-byte point gives len 32; the first byte must be 0x04, checked next.
		int len = (k[1].length - 1) / 2;
		if (k[1][0] != 0x04)
			throw new InvalidKeySpecException("Only uncompressed EC points are supported");
		// Both coordinates are read as unsigned values, with y taking all the bytes after x.
		ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(k[1], 1, 1 + len)),
			new BigInteger(1, Arrays.copyOfRange(k[1], 1 + len, k[1].length)));
		return new ECPublicKeySpec(w, Conversions.toECParameterSpec(Conversions.getCurve(oid(k[0]))[0]));
	}

	private static X509EncodedKeySpec encode(String oid, byte[] params, byte[] key)
	{
		// The BIT STRING content is a zero byte (no unused bits) followed by the key bytes.
		return new X509EncodedKeySpec(der(0x30, der(0x30, derOid(oid), params), der(0x03, new byte[1], key)));
	}

	/**
	 * Checks the algorithm OID; returns the parameters element and the key bits.
	 */
	private static byte[][] decode(X509EncodedKeySpec spec, String oid) throws InvalidKeySpecException
	{
		// info[0] is the algorithm SEQUENCE and info[1] the BIT STRING.
		byte[][] info = elements(spec.getEncoded());
		byte[][] alg = elements(info[0]);
		if (!oid(alg[0]).equals(oid))
			throw new InvalidKeySpecException("Expected a key of algorithm " + oid + ", not " + oid(alg[0]));
		byte[] bits = content(info[1], 0x03);
		// Drops the unused-bits byte without checking its value.
		return new byte[][] {alg[alg.length - 1], Arrays.copyOfRange(bits, 1, bits.length)};
	}
}
