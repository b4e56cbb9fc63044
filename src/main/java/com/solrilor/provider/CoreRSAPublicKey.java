/*
 * Wraps a device key ID as a JCA RSA public key. Here Utils.getExponent yields the public
 * exponent; CoreRSAPrivateKey uses the same call for its private one.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyID;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * An RSA public key held on the device.
 */
public class CoreRSAPublicKey extends CoreKey implements RSAPublicKey
{
	protected CoreRSAPublicKey(M_KeyID id)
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

	public BigInteger getPublicExponent()
	{
		return Utils.getExponent(fKeyID);
	}
}
