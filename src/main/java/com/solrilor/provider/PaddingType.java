package com.solrilor.provider;

import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Block padding, done here in software, so the device channel always runs unpadded ("pNONE").
 * getPadding is asked for exactly the bytes left in the last block; BlockBuffer reports a whole
 * block when the data ends on a block boundary, so a full block of padding is added then.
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
		return strip(block, block[block.length-1] & 0xFF);
	}

	String getPaddingNFMech()
	{
		return "pNONE";
	}

	/**
	 * bytesLeft, or a whole block when it is 0.
	 */
	int padLength(int bytesLeft)
	{
		return bytesLeft==0 ? fBlockSize : bytesLeft;
	}

	/**
	 * Drops the last count bytes; count must be 1 up to the block length.
	 */
	static byte[] strip(byte[] block, int count) throws BadPaddingException
	{
		if(count<1 || count>block.length)
			throw new BadPaddingException("Invalid padding length " + count);
		return Arrays.copyOf(block, block.length-count);
	}
}
