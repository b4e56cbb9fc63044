package com.solrilor.provider;

import java.util.Arrays;

import javax.crypto.BadPaddingException;

/**
 * PKCS#5 (PKCS#7 for any block size): n bytes, each of value n.
 */
public class PKCS5Padding extends PaddingType
{
	PKCS5Padding(int blockSize)
	{
		super(blockSize);
	}

	byte[] getPadding(int bytesLeft)
	{
		byte[] padding = new byte[bytesLeft];
		Arrays.fill(padding, (byte) padding.length);
		return padding;
	}

	byte[] unpad(byte[] block) throws BadPaddingException
	{
		byte[] result = super.unpad(block);
		// every padding byte must hold the count
		for(int i=result.length;i<block.length;i++)
			if(block[i]!=block[block.length-1])
				throw new BadPaddingException("Invalid PKCS#5 padding");
		return result;
	}
}
