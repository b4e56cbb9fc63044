package com.solrilor.provider;

import java.io.ByteArrayInputStream;
import java.security.spec.InvalidKeySpecException;

/**
 * DER length helpers for the ASN.1 types. A length below 128 is one byte; a longer one is 0x80
 * plus the count of the big-endian length bytes that follow, e.g. 300 is 82 01 2C.
 */
public class Asn1
{
	/**
	 * Bytes taken by the DER encoding of len.
	 */
	static int lenLen(int len)
	{
		int n = 1;
		if(len>127)
			for(int l=len;l!=0;l>>>=8)
				n++;
		return n;
	}

	/**
	 * Writes the DER encoding of len at off and returns the offset just after it.
	 */
	static int writeLen(int len, byte[] buf, int off)
	{
		int n = lenLen(len)-1;
		if(n==0)
		{
			buf[off++] = (byte) len;
			return off;
		}
		buf[off++] = (byte) (0x80 | n);
		while(n>0)
			buf[off++] = (byte) (len >>> (8 * --n));
		return off;
	}

	/**
	 * Reads a DER length. End of input, the indefinite form and lengths past 2^31-1 are refused.
	 */
	static int readLen(ByteArrayInputStream in) throws InvalidKeySpecException
	{
		int df = Utils.getDebug().debugFunc(Asn1.class, "readLen");
		int len = in.read();
		if(len>0x80 && len<=0x84 && in.available()>=(len & 0x7F))
		{
			int n = len & 0x7F;
			len = 0;
			while(n-->0)
				len = (len << 8) | in.read();
		}
		else if(len>=0x80)
			len = -1;
		if(len<0)
		{
			InvalidKeySpecException e = new InvalidKeySpecException("Malformed DER length");
			Utils.getDebug().debugFuncException(df, e);
			throw e;
		}
		Utils.getDebug().debugFuncEnd(df, Asn1.class, Integer.valueOf(len));
		return len;
	}

	/**
	 * Refuses a length running past the end of the input.
	 */
	static void checkAvailable(int len, ByteArrayInputStream in) throws InvalidKeySpecException
	{
		int df = Utils.getDebug().debugFunc(Asn1.class, "checkAvailable", Integer.valueOf(len));
		if(in.available()<len)
		{
			InvalidKeySpecException e = new InvalidKeySpecException("DER length " + len + " runs past the end of the data");
			Utils.getDebug().debugFuncException(df, e);
			throw e;
		}
		Utils.getDebug().debugFuncEnd(df, Asn1.class);
	}
}
