/*
 * A JCA secret key over a device key ID; its algorithm name is the one CoreKey.getInstance picks
 * by key type.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyID;

import javax.crypto.SecretKey;

/**
 * A secret key held on the device.
 */
public class CoreSecretKey extends CoreKey implements SecretKey
{
	private String fAlgorithm;

	protected CoreSecretKey(M_KeyID id, String algorithm)
	{
		super(id);
		fAlgorithm = algorithm;
	}

	public String getAlgorithm()
	{
		return fAlgorithm;
	}
}
