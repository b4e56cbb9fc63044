package com.solrilor.provider;

/**
 * A block-cipher mode as BlockCipher drives it. Hardware engines hand whole runs of blocks to a
 * channel that does the mode itself; software engines go one block at a time, preProcess making
 * the channel input and postProcess turning the channel output into the result.
 */
public abstract class CipherModeEngine
{
	int fOpMode;

	CipherModeEngine(int opMode)
	{
		fOpMode = opMode;
	}

	abstract byte[] preProcess(byte[] input);

	abstract byte[] postProcess(byte[] output);

	abstract int getChannelModeEncryptNFMech();

	abstract int getChannelModeDecryptNFMech();

	/**
	 * The mode part of the channel mech name, e.g. "mCBC" in "DES3mCBCpNONE".
	 */
	abstract String getCipherModeNFMech();
}
