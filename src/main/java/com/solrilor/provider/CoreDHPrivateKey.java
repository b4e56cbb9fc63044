/*
 * Wraps a device key ID as a JCA DH private key; getX and getParams pass the inherited fKeyID to
 * Utils and return its answer.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyID;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * A DH private key held on the device.
 */
public class CoreDHPrivateKey extends CoreKey implements DHPrivateKey
{
	protected CoreDHPrivateKey(M_KeyID id)
	{
		super(id);
	}

	public String getAlgorithm()
	{
		return "DH";
	}

	public BigInteger getX()
	{
		return Utils.getX(fKeyID);
	}

	public DHParameterSpec getParams()
	{
		// The cast throws ClassCastException if Utils returns parameters of any other class.
		return (DHParameterSpec) Utils.getParams(fKeyID);
	}
}
