/*
 * Adapts a hardware channel to the JCE stream-cipher interface: mode and padding selection are
 * refused, the output size equals the input size, and each update or doFinal copies the requested
 * slice and hands it to the channel. engineInit checks the mode, the key type and the key
 * algorithm against fJCEAliases. initialise then closes and reopens the channel with the mechanism
 * from fNFJavaAlgorithm, the key ID and an encrypt or decrypt direction. After every doFinal the
 * channel is reopened the same way, so another message can be processed under the same key without
 * a new init.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/*
 * Base Cipher implementation for use with JCE for stream ciphers
 * running over an solriLor channel.
 */
public abstract class StreamCipher extends CipherType {

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		throw new NoSuchAlgorithmException("Stream cipher does not support cipher mode selection");
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		throw new NoSuchPaddingException("Stream cipher does not support padding type selection");
	}

	protected int engineGetBlockSize() {
		// A block size of 1 is correct for stream ciphers
		return 1;
	}

	/**
	 * No IV is returned because the channel is opened without one, and initialise rejects any IV
	 * the channel hands back.
	 */
	protected byte[] engineGetIV() {
		return null;
	}

	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	/**
	 * A stream cipher outputs the same number of bytes as it is given,
	 * so the output size equals the input length.
	 */
	protected int engineGetOutputSize(int inputLen) {
		return inputLen;
	}

	/**
	 * With null parameters, the spec overload throws InvalidAlgorithmParameterException only for a
	 * bad opmode, which is rethrown as InvalidKeyException to fit this signature.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, null);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		engineInit(opmode, key, (AlgorithmParameterSpec) null, null);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE
				&& opmode != Cipher.WRAP_MODE && opmode != Cipher.UNWRAP_MODE)
			throw new InvalidAlgorithmParameterException(
					"Operation mode must be Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE, Cipher.WRAP_MODE or Cipher.UNWRAP_MODE");
		fOpMode = opmode;

		if (key instanceof nCKey)
			fKey = (nCKey) key;
		else
			fKey = new nCImportedKey(key);

		if (!(key instanceof SecretKey))
			throw new InvalidKeyException("Key type must be Key.SECRET_KEY");

		// The key's algorithm name must equal one of fJCEAliases, ignoring case, so a key named in
		// lower case still matches an upper-case alias.
		String keyAlgorithm = key.getAlgorithm();
		boolean matched = false;
		for (int i = 0; i < this.fJCEAliases.length; i++)
			if (keyAlgorithm.equalsIgnoreCase(fJCEAliases[i]))
				matched = true;
		if (!matched)
			throw new InvalidKeyException("Key algorithm does not match Cipher algorithm");

		if (params != null)
			throw new InvalidAlgorithmParameterException(
					"Stream cipher does not support parameters");
		// initialise closes fChannel before opening it, so a Channel object must exist here before
		// the first call; a later init keeps it, so the channel it opened is closed there.
		if (fChannel == null)
			fChannel = new Channel();
		initialise();
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		if (input == null)
			input = new byte[0];
		// Copies exactly the requested slice because the channel call takes a whole array; a zero
		// length sends an empty array.
		byte[] realInput = new byte[inputLen];
		for (int i = 0; i < inputLen; i++)
			realInput[i] = input[inputOffset + i];
		return this.submitUpdateToChannel(realInput);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws ShortBufferException {
		if ((inputOffset < 0) || (outputOffset < 0))
			throw new ShortBufferException("Encountered negative offset argument");
		if (inputLen < 0)
			throw new ShortBufferException("Encountered negative input length argument");
		// Room for inputLen bytes is required, since a stream cipher returns as many bytes as it
		// consumes.
		if (outputOffset + inputLen > output.length)
			throw new ShortBufferException("Insufficient output space for input");
		if (inputOffset + inputLen > input.length)
			throw new ShortBufferException("Insufficient input for input length");

		byte[] result = this.engineUpdate(input, inputOffset, inputLen);

		for (int i = 0; i < result.length; i++)
			output[outputOffset + i] = result[i];
		return result.length;
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		if (input == null)
			input = new byte[0];
		byte[] realInput = new byte[inputLen];
		for (int i = 0; i < inputLen; i++)
			realInput[i] = input[inputOffset + i];
		// The result is captured before the channel is reopened, so the next message starts a
		// fresh stream under the same key and direction.
		byte[] result = this.submitFinalToChannel(realInput);
		this.initialise();
		return result;
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		if ((inputOffset < 0) || (outputOffset < 0))
			throw new ShortBufferException("Encountered negative offset argument");
		if (inputLen < 0)
			throw new ShortBufferException("Encountered negative input length argument");
		if (outputOffset + inputLen > output.length)
			throw new ShortBufferException("Insufficient output space for input");
		// Here a null input counts as length 0, matching the null handling in engineDoFinal.
		if (inputOffset + inputLen > (input == null ? 0 : input.length))
			throw new ShortBufferException("Insufficient input for input length");

		byte[] result = this.engineDoFinal(input, inputOffset, inputLen);

		for (int i = 0; i < result.length; i++)
			output[outputOffset + i] = result[i];
		return result.length;
	}

	/**
	 * Needs a non-null fChannel. It ends the current stream and starts a new one, using channel
	 * mode 1 for encrypt and wrap and 2 for decrypt and unwrap.
	 */
	private void initialise() {
		fChannel.close();
		int channelMode;
		if ((fOpMode == Cipher.ENCRYPT_MODE) || (fOpMode == Cipher.WRAP_MODE))
			channelMode = 1; // encrypt
		else
			channelMode = 2; // decrypt
		byte[] newIV = fChannel.open(M_Mech.toInt(fNFJavaAlgorithm), channelMode, fKey.getKeyID(),
				null);
		// No IV was supplied and engineGetIV reports none, so an IV returned by the channel is
		// treated as an error.
		if (newIV != null)
			throw new RuntimeException("Received IV from channelOpen when submitted no IV");
	}
}
