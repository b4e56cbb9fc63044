/*
 * Wraps a device key ID as a JCA DH public key; getY and getParams pass the inherited fKeyID to
 * Utils and return its answer.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyID;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * A DH public key held on the device.
 */
public class CoreDHPublicKey extends CoreKey implements DHPublicKey
{
	protected CoreDHPublicKey(M_KeyID id)
	{
		super(id);
	}

	public String getAlgorithm()
	{
		return "DH";
	}

	public BigInteger getY()
	{
		return Utils.getY(fKeyID);
	}

	public DHParameterSpec getParams()
	{
		// The cast throws ClassCastException if Utils returns parameters of any other class.
		return (DHParameterSpec) Utils.getParams(fKeyID);
	}
}
