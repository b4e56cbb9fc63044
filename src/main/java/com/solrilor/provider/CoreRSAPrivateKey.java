/*
 * Wraps a device key ID as a JCA RSA CRT private key. The modulus and private exponent come
 * straight from Utils; each CRT field is read from its own Utils.getCrtParams call.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyID;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * An RSA private key (CRT form) held on the device.
 */
public class CoreRSAPrivateKey extends CoreKey implements RSAPrivateCrtKey
{
	protected CoreRSAPrivateKey(M_KeyID id)
	{
		super(id);
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	public BigInteger getModulus()
	{
		return Utils.getModulus(fKeyID);
	}

	/**
	 * Computed on the device from e, p and q.
	 */
	public BigInteger getPrivateExponent()
	{
		return Utils.getExponent(fKeyID);
	}

	public BigInteger getPublicExponent()
	{
		// Each CRT getter calls getCrtParams anew, so reading all six fields costs six lookups.
		return Utils.getCrtParams(fKeyID).getPublicExponent();
	}

	public BigInteger getPrimeP()
	{
		return Utils.getCrtParams(fKeyID).getPrimeP();
	}

	public BigInteger getPrimeQ()
	{
		return Utils.getCrtParams(fKeyID).getPrimeQ();
	}

	public BigInteger getPrimeExponentP()
	{
		return Utils.getCrtParams(fKeyID).getPrimeExponentP();
	}

	public BigInteger getPrimeExponentQ()
	{
		return Utils.getCrtParams(fKeyID).getPrimeExponentQ();
	}

	public BigInteger getCrtCoefficient()
	{
		return Utils.getCrtParams(fKeyID).getCrtCoefficient();
	}
}
