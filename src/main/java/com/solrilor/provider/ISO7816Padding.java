package com.solrilor.provider;

import java.util.Arrays;

import javax.crypto.BadPaddingException;

/**
 * ISO 7816-4: one 0x80 byte, then zero bytes to the end of the block.
 */
public class ISO7816Padding extends PaddingType
{
	ISO7816Padding(int blockSize)
	{
		super(blockSize);
	}

	byte[] getPadding(int bytesLeft)
	{
		byte[] padding = new byte[bytesLeft];
		padding[0] = (byte) 0x80;
		return padding;
	}

	byte[] unpad(byte[] block) throws BadPaddingException
	{
		int i = block.length-1;
		while(i>=0 && block[i]==0)
			i--;
		if(i<0 || block[i]!=(byte) 0x80)
			throw new BadPaddingException("Invalid ISO7816-4 padding");
		return Arrays.copyOf(block, i);
	}
}
