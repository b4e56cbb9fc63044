package com.solrilor.provider;

import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Block padding, done here in software, so the device channel always runs unpadded ("pNONE").
 * getPadding is asked for exactly the bytes left in the last block (1 to the block size); BlockBuffer
 * reports a whole block when the data ends on a block boundary, so a full block of padding is added then.
 */
public abstract class PaddingType
{
	int fBlockSize;

	PaddingType(int blockSize)
	{
		fBlockSize = blockSize;
	}

	abstract byte[] getPadding(int bytesLeft) throws IllegalBlockSizeException;

	/**
	 * Default for the schemes whose last byte is the padding count (X9.23, ISO 10126).
	 */
	byte[] unpad(byte[] block) throws BadPaddingException
	{
		int count = block[block.length-1] & 0xFF;
		if(count<1 || count>block.length)
			throw new BadPaddingException("Invalid padding length " + count);
		return Arrays.copyOf(block, block.length-count);
	}

	String getPaddingNFMech()
	{
		return "pNONE";
	}
}
