/*
 * Wraps a device key ID as a JCA EC public key named ECDSA; getW and getParams pass the inherited
 * fKeyID to Utils and return its answer.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_ECPoint;
import com.solrilor.nfast.marshall.M_KeyID;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * An ECDSA public key held on the device.
 */
public class CoreECDSAPublicKey extends CoreKey implements ECPublicKey
{
	protected CoreECDSAPublicKey(M_KeyID id)
	{
		super(id);
	}

	public String getAlgorithm()
	{
		return "ECDSA";
	}

	public ECPoint getW()
	{
		// The device point Q is rebuilt as a JCA ECPoint from its affine x and y, giving a new
		// ECPoint on each call.
		M_ECPoint q = Utils.getQ(fKeyID);
		return new ECPoint(q.x, q.y);
	}

	public ECParameterSpec getParams()
	{
		return (ECParameterSpec) Utils.getParams(fKeyID);
	}
}
