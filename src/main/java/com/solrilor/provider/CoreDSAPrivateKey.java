/*
 * Wraps a device key ID as a JCA DSA private key; getX and getParams pass the inherited fKeyID to
 * Utils and return its answer.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyID;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

/**
 * A DSA private key held on the device.
 */
public class CoreDSAPrivateKey extends CoreKey implements DSAPrivateKey
{
	protected CoreDSAPrivateKey(M_KeyID id)
	{
		super(id);
	}

	public String getAlgorithm()
	{
		return "DSA";
	}

	public BigInteger getX()
	{
		return Utils.getX(fKeyID);
	}

	public DSAParams getParams()
	{
		// The cast throws ClassCastException if Utils returns parameters of any other class.
		return (DSAParams) Utils.getParams(fKeyID);
	}
}
