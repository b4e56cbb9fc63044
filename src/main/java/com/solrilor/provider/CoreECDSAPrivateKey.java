/*
 * Wraps a device key ID as a JCA EC private key named ECDSA; getS and getParams pass the inherited
 * fKeyID to Utils and return its answer.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyID;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * An ECDSA private key held on the device.
 */
public class CoreECDSAPrivateKey extends CoreKey implements ECPrivateKey
{
	protected CoreECDSAPrivateKey(M_KeyID id)
	{
		super(id);
	}

	public String getAlgorithm()
	{
		return "ECDSA";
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
