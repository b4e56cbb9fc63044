package com.solrilor.provider;

/**
 * ANSI X9.23: zero bytes, the last one replaced by the padding count.
 */
public class ANSIX923Padding extends PaddingType
{
	ANSIX923Padding(int blockSize)
	{
		super(blockSize);
	}

	byte[] getPadding(int bytesLeft)
	{
		byte[] padding = new byte[bytesLeft];
		padding[padding.length-1] = (byte) padding.length;
		return padding;
	}
}
