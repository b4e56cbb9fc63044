package com.solrilor.provider;

import java.util.Arrays;

/**
 * Zero bytes. Unpadding drops every trailing zero, so data ending in zero bytes loses them.
 */
public class ZeroBytePadding extends PaddingType
{
	ZeroBytePadding(int blockSize)
	{
		super(blockSize);
	}

	byte[] getPadding(int bytesLeft)
	{
		return new byte[bytesLeft];
	}

	byte[] unpad(byte[] block)
	{
		int i = block.length;
		while(i>0 && block[i-1]==0)
			i--;
		return Arrays.copyOf(block, i);
	}
}
