/*
 * Wraps a device key ID as a JCA EC private key named ECDH; getS and getParams pass the inherited
 * fKeyID to Utils and return its answer.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyID;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * An ECDH private key held on the device.
 */
public class CoreECDHPrivateKey extends CoreKey implements ECPrivateKey
{
	protected CoreECDHPrivateKey(M_KeyID id)
	{
		super(id);
	}

	public String getAlgorithm()
	{
		return "ECDH";
	}

	public BigInteger getS()
	{
		return Utils.getS(fKeyID);
	}

	public ECParameterSpec getParams()
	{
		// The cast throws ClassCastException if Utils returns parameters of any other class.
		return (ECParameterSpec) Utils.getParams(fKeyID);
	}
}
