package com.solrilor.provider;

/**
 * Modes the device channel runs itself, so blocks pass through unchanged and the channel is
 * opened to encrypt (1) or decrypt (2).
 */
public abstract class HardwareCipherModeEngine extends CipherModeEngine
{
	HardwareCipherModeEngine(int opMode)
	{
		super(opMode);
	}

	byte[] preProcess(byte[] input)
	{
		return input;
	}

	byte[] postProcess(byte[] output)
	{
		return output;
	}

	int getChannelModeEncryptNFMech()
	{
		return 1;
	}

	int getChannelModeDecryptNFMech()
	{
		return 2;
	}
}
