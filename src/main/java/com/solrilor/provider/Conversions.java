package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_ECCurve;
import com.solrilor.nfast.marshall.M_ECPoint;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyType_Data_ECPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_ECPublic;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

/**
 * Converts between JCA key values and the device's key data (EC keys, RSA bignums).
 */
public class Conversions
{
	/**
	 * The named curves of solriLorKM's SupportedCurves list that the JDK knows, as name and OID.
	 * The device knows a curve by its name.
	 */
	private static final String[][] CURVES = {
		{"secp192r1", "1.2.840.10045.3.1.1"}, {"secp224r1", "1.3.132.0.33"},
		{"secp256r1", "1.2.840.10045.3.1.7"}, {"secp384r1", "1.3.132.0.34"},
		{"secp521r1", "1.3.132.0.35"}, {"sect163r2", "1.3.132.0.15"}, {"sect233r1", "1.3.132.0.27"},
		{"sect283r1", "1.3.132.0.17"}, {"sect409r1", "1.3.132.0.37"}, {"sect571r1", "1.3.132.0.39"},
		{"sect163k1", "1.3.132.0.1"}, {"sect233k1", "1.3.132.0.26"}, {"sect283k1", "1.3.132.0.16"},
		{"sect409k1", "1.3.132.0.36"}, {"sect571k1", "1.3.132.0.38"}, {"secp160r1", "1.3.132.0.8"}
	};

	public static M_KeyData fromECPublicKeyParams(ECPoint w, ECParameterSpec params, long keyType) throws InvalidKeyException
	{
		M_KeyType_Data_ECPublic data = new M_KeyType_Data_ECPublic();
		data.curve = toECCurve(params);
		data.Q = new M_ECPoint();
		data.Q.x = w.getAffineX();
		data.Q.y = w.getAffineY();
		return toKeyData(keyType, data);
	}

	public static M_KeyData fromECPrivateKeyParams(BigInteger s, ECParameterSpec params, long keyType) throws InvalidKeyException
	{
		M_KeyType_Data_ECPrivate data = new M_KeyType_Data_ECPrivate();
		data.curve = toECCurve(params);
		data.d = new M_Bignum(s);
		return toKeyData(keyType, data);
	}

	static M_KeyData toKeyData(long keyType, Object data)
	{
		M_KeyData kd = new M_KeyData();
		kd.type = keyType;
		kd.data = data;
		return kd;
	}

	public static ECPrivateKeySpec toECPrivate(M_KeyType_Data_ECPrivate data)
	{
		return new ECPrivateKeySpec(data.d.value, toECParameterSpec(data.curve));
	}

	public static ECPublicKeySpec toECPublic(M_KeyType_Data_ECPublic data)
	{
		return new ECPublicKeySpec(new ECPoint(data.Q.x, data.Q.y), toECParameterSpec(data.curve));
	}

	public static ECParameterSpec toECParameterSpec(M_ECCurve curve)
	{
		return toECParameterSpec(curve.name);
	}

	/**
	 * The JDK's parameters of the named curve.
	 */
	static ECParameterSpec toECParameterSpec(String name)
	{
		int df = Utils.getDebug().debugFunc(Conversions.class, "toECParameterSpec", name);
		try
		{
			AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
			ap.init(new ECGenParameterSpec(name));
			ECParameterSpec result = ap.getParameterSpec(ECParameterSpec.class);
			Utils.getDebug().debugFuncEnd(df, Conversions.class, result);
			return result;
		}
		catch (GeneralSecurityException e)
		{
			nCRuntimeException ex = new nCRuntimeException("Unknown curve " + name, e);
			Utils.getDebug().debugFuncException(df, ex);
			throw ex;
		}
	}

	/**
	 * The {name, OID} of the listed curve params are.
	 */
	static String[] getCurve(ECParameterSpec params) throws InvalidKeySpecException
	{
		String oid;
		try
		{
			AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
			ap.init(params);
			oid = ap.getParameterSpec(ECGenParameterSpec.class).getName();
		}
		catch (GeneralSecurityException e)
		{
			throw new InvalidKeySpecException("The EC parameters are not a named curve", e);
		}
		return getCurve(oid);
	}

	/**
	 * The {name, OID} of the listed curve with this OID.
	 */
	static String[] getCurve(String oid) throws InvalidKeySpecException
	{
		for (int i = 0; i < CURVES.length; i++)
			if (CURVES[i][1].equals(oid))
				return CURVES[i];
		throw new InvalidKeySpecException("Unsupported curve " + oid);
	}

	/**
	 * The curve of params, named as the device knows it; a curve not listed is refused.
	 */
	public static M_ECCurve toECCurve(ECParameterSpec params) throws InvalidKeyException
	{
		M_ECCurve curve = new M_ECCurve();
		try
		{
			curve.name = getCurve(params)[0];
		}
		catch (InvalidKeySpecException e)
		{
			throw new InvalidKeyException(e.getMessage(), e);
		}
		return curve;
	}

	/**
	 * The unsigned value of data, as RSA works on it.
	 */
	public static M_Bignum toRSABignum(byte[] data)
	{
		return new M_Bignum(new BigInteger(1, data));
	}

	/**
	 * The value as exactly length big-endian bytes, with leading zeros where it is shorter.
	 */
	public static byte[] fromRSABignum(M_Bignum m, int length)
	{
		return Asn1.unsigned(m.value, length);
	}

	/**
	 * Whole bytes holding bits, e.g. 2047 bits need 256 bytes.
	 */
	public static int getByteLength(int bits)
	{
		return (bits + 7) / 8;
	}
}
