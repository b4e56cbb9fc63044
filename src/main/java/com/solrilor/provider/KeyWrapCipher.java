/*
 * Every init form ends in the AlgorithmParameterSpec overload, which checks the operation mode,
 * key type, key algorithm and parameters, and then calls initialise to open a channel for that
 * key. Updates and finals copy the requested input slice into an exact-size array and hand it to
 * the channel; the array-output variants copy the result back after a room check. fOpMode, fKey
 * and fChannel are shared by init and initialise, and doFinal calls initialise again so the next
 * operation gets a fresh channel. Mode and padding cannot be chosen.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Mech;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Base for the key wrap ciphers (RFC 3217, RFC 3394) run over a device channel. The device holds
 * the input until the last update and wraps or unwraps it as a whole; wrapping adds at most 16
 * bytes.
 */
public abstract class KeyWrapCipher extends CipherType
{
	/**
	 * Set by the subclass constructor (8 for DESedeWrapCipher) and only reported by
	 * engineGetBlockSize; input is never split into blocks here.
	 */
	protected int fBlockSize;

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		throw new NoSuchAlgorithmException("Key wrap cipher does not support cipher mode selection");
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		throw new NoSuchPaddingException("Key wrap cipher does not support padding type selection");
	}

	protected int engineGetBlockSize()
	{
		return fBlockSize;
	}

	protected int engineGetOutputSize(int inputLen)
	{
		// Upper bound only: for a 24-byte key this gives 40. The same bound is given for
		// unwrapping, where the output is shorter.
		return inputLen + 16;
	}

	protected byte[] engineGetIV()
	{
		// There is no IV to expose, and engineGetParameters likewise returns null.
		return null;
	}

	protected AlgorithmParameters engineGetParameters()
	{
		return null;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		try {
			// This signature may only throw InvalidKeyException, so a bad operation mode is
			// reported as one; the message is kept and the cause is dropped.
			engineInit(opmode, key, (AlgorithmParameterSpec) null, null);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Any parameters object is refused, even one that would decode to nothing.
		if (params != null)
			throw new InvalidAlgorithmParameterException("Key wrap cipher does not support parameters");
		engineInit(opmode, key, (AlgorithmParameterSpec) null, null);
	}

	/**
	 * The key algorithm must match one of fJCEAliases, ignoring case.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// The returned handle pairs this entry with debugFuncEnd on success or with
		// debugFuncException on failure.
		int df = Utils.getDebug().debugFunc(this, "engineInit", new Integer(opmode), key, params);
		try {
			// Wrap and unwrap are accepted alongside encrypt and decrypt; initialise maps them to
			// the same channel directions.
			if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE
				&& opmode != Cipher.WRAP_MODE && opmode != Cipher.UNWRAP_MODE)
				throw new InvalidAlgorithmParameterException(
					"Operation mode must be Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE, Cipher.WRAP_MODE or Cipher.UNWRAP_MODE");
			// The mode is recorded before the key checks, so if they throw, fOpMode holds the new
			// mode while fKey and the channel keep the old ones.
			fOpMode = opmode;
			if (!(key instanceof SecretKey))
				throw new InvalidKeyException("Key type must be Key.SECRET_KEY");
			boolean matched = false;
			// Example: a key with algorithm "desede" matches the DESedeWrapCipher alias "DESede".
			// An "AES" key matches none and is refused.
			for (int i = 0; i < fJCEAliases.length; i++)
				if (key.getAlgorithm().equalsIgnoreCase(fJCEAliases[i]))
					matched = true;
			if (!matched)
				throw new InvalidKeyException("Key algorithm does not match Cipher algorithm");
			if (params != null)
				throw new InvalidAlgorithmParameterException("Key wrap cipher does not support parameters");
			// Provider keys are used as they are; any other key is imported so the channel has a
			// key ID to open with.
			if (key instanceof nCKey)
				fKey = (nCKey) key;
			else
				fKey = new nCImportedKey(key);
			// A single Channel object is created once and reused by later inits; initialise closes
			// it before reopening.
			if (fChannel == null)
				fChannel = new Channel();
			initialise();
		} catch (InvalidKeyException e) {
			Utils.getDebug().debugFuncException(df, e);
			throw e;
		} catch (InvalidAlgorithmParameterException e) {
			Utils.getDebug().debugFuncException(df, e);
			throw e;
		}
		Utils.getDebug().debugFuncEnd(df, this);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		byte[] realInput = new byte[inputLen];
		// The copy is skipped for zero length, so an empty array is still sent to the channel even
		// when input is null.
		if (inputLen > 0)
			System.arraycopy(input, inputOffset, realInput, 0, inputLen);
		return submitUpdateToChannel(realInput);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws ShortBufferException
	{
		// The bytes produced by this update go through copy, which checks there is room.
		return copy(engineUpdate(input, inputOffset, inputLen), output, outputOffset);
	}

	/**
	 * Sends the rest as the last update, then opens a fresh channel for the next operation.
	 */
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	{
		byte[] realInput = new byte[inputLen];
		if (inputLen > 0)
			System.arraycopy(input, inputOffset, realInput, 0, inputLen);
		byte[] result = submitFinalToChannel(realInput);
		// Reopens the channel after the result is taken, with the same key and mode, so the next
		// operation does not go to the finished channel.
		initialise();
		return result;
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws ShortBufferException
	{
		return copy(engineDoFinal(input, inputOffset, inputLen), output, outputOffset);
	}

	private static int copy(byte[] result, byte[] output, int outputOffset) throws ShortBufferException
	{
		// Example: a 40-byte result with an output array of 48 bytes at offset 10 needs 50 bytes
		// and throws. Nothing is written when this check fails.
		if (output == null || outputOffset < 0 || outputOffset + result.length > output.length)
			throw new ShortBufferException("Insufficient output space for output");
		System.arraycopy(result, 0, output, outputOffset, result.length);
		return result.length;
	}

	private void initialise()
	{
		fChannel.close();
		// 1 opens the channel to encrypt (ENCRYPT or WRAP) and 2 to decrypt, the same codes
		// HardwareCipherModeEngine uses. The mech comes from fNFJavaAlgorithm, for example
		// "DES3wrap".
		int channelMode = (fOpMode == Cipher.ENCRYPT_MODE || fOpMode == Cipher.WRAP_MODE) ? 1 : 2;
		fChannel.open(M_Mech.toInt(fNFJavaAlgorithm), channelMode, fKey.getKeyID(), null);
	}
}
