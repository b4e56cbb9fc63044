/*
 * Wraps a device key ID as a JCA DSA public key; getY and getParams pass the inherited fKeyID to
 * Utils and return its answer.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyID;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

/**
 * A DSA public key held on the device.
 */
public class CoreDSAPublicKey extends CoreKey implements DSAPublicKey
{
	protected CoreDSAPublicKey(M_KeyID id)
	{
		super(id);
	}

	public String getAlgorithm()
	{
		return "DSA";
	}

	public BigInteger getY()
	{
		return Utils.getY(fKeyID);
	}

	public DSAParams getParams()
	{
		// The cast throws ClassCastException if Utils returns parameters of any other class.
		return (DSAParams) Utils.getParams(fKeyID);
	}
}
