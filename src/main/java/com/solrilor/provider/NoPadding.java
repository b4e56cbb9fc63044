package com.solrilor.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * No padding: the data must end on a block boundary.
 */
public class NoPadding extends PaddingType
{
	NoPadding(int blockSize)
	{
		super(blockSize);
	}

	/**
	 * A partial last block has nothing to fill it, so it is refused rather than left unsent.
	 */
	byte[] getPadding(int bytesLeft) throws IllegalBlockSizeException
	{
		if(bytesLeft!=fBlockSize)
			throw new IllegalBlockSizeException("Input length is not a multiple of the block size " + fBlockSize);
		return new byte[0];
	}

	byte[] unpad(byte[] block)
	{
		return block;
	}
}
