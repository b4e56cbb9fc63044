/*
 * Runs Diffie-Hellman on the device. engineInit, through setKey, takes our DH private key as an
 * nCKey, importing any other key first, and clears any earlier secret. implEngineDoPhase then
 * passes the other party's public key data to agree, which sends one KeyAgreement command and
 * stores the result in mSecret. The fields mPrivateKey and mSecret are inherited from
 * nCKeyAgreement. nCECDHKeyAgreement reuses agree with its own key checks.
 */
package com.solrilor.provider;

import com.solrilor.nfast.NFUtils;
import com.solrilor.nfast.marshall.M_Cmd_Args_KeyAgreement;
import com.solrilor.nfast.marshall.M_Cmd_Reply_KeyAgreement;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_Reply;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * Diffie-Hellman key agreement on the device between our private key and the other party's
 * public key.
 */
public class nCDHKeyAgreement extends nCKeyAgreement
{
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException
	{
		int df = Utils.getDebug().debugFunc(this, "engineInit", key);
		try
		{
			// A failed setKey is logged and rethrown unchanged, so the caller sees the original
			// InvalidKeyException.
			setKey(key);
		}
		catch (InvalidKeyException e)
		{
			Utils.getDebug().debugFuncException(df, e);
			throw e;
		}
		Utils.getDebug().debugFuncEnd(df, this);
	}

	/**
	 * The parameters are those of the key; any given here are not used.
	 */
	protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Neither params nor random reaches setKey.
		engineInit(key, random);
	}

	protected void setKey(Key aKey) throws InvalidKeyException
	{
		// The type is checked before nCImportedKey is built, so a key of the wrong kind is refused
		// without anything being imported.
		if (!(aKey instanceof DHPrivateKey))
			throw new InvalidKeyException("A DH private key is required");
		mPrivateKey = aKey instanceof nCKey ? (nCKey) aKey : new nCImportedKey(aKey);
		// Clearing the secret means a result from the previous key is not kept after a new init.
		mSecret = null;
	}

	protected Key implEngineDoPhase(Key aKey, boolean aLastPhase) throws InvalidKeyException, IllegalStateException
	{
		if (!(aKey instanceof DHPublicKey))
			throw new InvalidKeyException("The other party's key must be a DH public key");
		// aLastPhase is not consulted, so one phase completes the agreement and each call replaces
		// the secret. No intermediate key is returned.
		mSecret = agree(Utils.getKeyData(aKey));
		return null;
	}

	/**
	 * Sends the KeyAgreement command with the other party's public key data; returns the secret.
	 */
	protected byte[] agree(M_KeyData peer) throws InvalidKeyException
	{
		M_Command cmd = new M_Command();
		M_Cmd_Args_KeyAgreement args = new M_Cmd_Args_KeyAgreement();
		cmd.cmd = 110L; // KeyAgreement
		cmd.args = args;
		args.key = mPrivateKey.getKeyID();
		args.peer = peer;
		M_Reply reply = Utils.transact(cmd, true);
		// The reply status is checked here, so a device failure surfaces as an InvalidKeyException
		// carrying the device's error text.
		if (reply.status != 0L)
			throw new InvalidKeyException("Key agreement failed: " + NFUtils.errorString(reply.status, reply.errorinfo));
		return ((M_Cmd_Reply_KeyAgreement) reply.reply).secret.value;
	}
}
