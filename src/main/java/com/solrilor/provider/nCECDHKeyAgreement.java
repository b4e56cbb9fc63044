package com.solrilor.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * Elliptic curve Diffie-Hellman key agreement on the device. Our key is an ECDH private key held
 * on the device or one Utils.getKeyType takes as ECDH; the other party's may be any EC public key.
 */
public class nCECDHKeyAgreement extends nCDHKeyAgreement
{
	protected void setKey(Key aKey) throws InvalidKeyException
	{
		if (!(aKey instanceof ECPrivateKey))
			throw new InvalidKeyException("An EC private key is required");
		mPrivateKey = aKey instanceof nCKey ? (nCKey) aKey : new nCImportedKey(aKey);
		mSecret = null;
	}

	protected Key implEngineDoPhase(Key aKey, boolean aLastPhase) throws InvalidKeyException, IllegalStateException
	{
		if (!(aKey instanceof ECPublicKey))
			throw new InvalidKeyException("The other party's key must be an EC public key");
		ECPublicKey peer = (ECPublicKey) aKey;
		mSecret = agree(Conversions.fromECPublicKeyParams(peer.getW(), peer.getParams(), 49L));
		return null;
	}
}
