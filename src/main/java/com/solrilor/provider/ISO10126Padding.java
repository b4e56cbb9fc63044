package com.solrilor.provider;

import java.security.SecureRandom;

/**
 * ISO 10126: random bytes, the last one replaced by the padding count.
 */
public class ISO10126Padding extends PaddingType
{
	ISO10126Padding(int blockSize)
	{
		super(blockSize);
	}

	byte[] getPadding(int bytesLeft)
	{
		byte[] padding = new byte[bytesLeft];
		new SecureRandom().nextBytes(padding);
		padding[padding.length-1] = (byte) padding.length;
		return padding;
	}
}
