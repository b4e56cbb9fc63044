package com.solrilor.provider;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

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

	/**
	 * DER of one element: the tag, the length, then the parts one after another.
	 */
	static byte[] der(int tag, byte[]... parts)
	{
		int len = 0;
		for(int i=0;i<parts.length;i++)
			len += parts[i].length;
		byte[] buf = new byte[1 + lenLen(len) + len];
		buf[0] = (byte) tag;
		int off = writeLen(len, buf, 1);
		for(int i=0;i<parts.length;i++)
		{
			System.arraycopy(parts[i], 0, buf, off, parts[i].length);
			off += parts[i].length;
		}
		return buf;
	}

	static byte[] derInt(BigInteger value)
	{
		return der(0x02, value.toByteArray());
	}

	/**
	 * DER of an OID this code names itself, so it is always well formed.
	 */
	static byte[] derOid(String oid)
	{
		try
		{
			return new nCObjectIdentifier(oid).getEncoded();
		}
		catch(InvalidKeySpecException e)
		{
			throw new nCRuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * The elements inside a DER SEQUENCE, each whole (tag, length and content).
	 */
	static byte[][] elements(byte[] seq) throws InvalidKeySpecException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(content(seq, 0x30));
		ArrayList<byte[]> ret = new ArrayList<byte[]>();
		while(in.available()>0)
		{
			int tag = in.read();
			int len = readLen(in);
			checkAvailable(len, in);
			byte[] body = new byte[len];
			in.read(body, 0, len);
			ret.add(der(tag, body));
		}
		return ret.toArray(new byte[ret.size()][]);
	}

	/**
	 * The content of a DER element, which must have the given tag.
	 */
	static byte[] content(byte[] el, int tag) throws InvalidKeySpecException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(el);
		if(in.read()!=tag)
			throw new InvalidKeySpecException("Expected DER tag " + tag);
		int len = readLen(in);
		checkAvailable(len, in);
		byte[] ret = new byte[len];
		in.read(ret, 0, len);
		return ret;
	}

	static BigInteger integer(byte[] el) throws InvalidKeySpecException
	{
		return new BigInteger(content(el, 0x02));
	}

	/**
	 * The dotted form of a DER OID element.
	 */
	static String oid(byte[] el) throws InvalidKeySpecException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(el);
		if(in.read()!=0x06)
			throw new InvalidKeySpecException("Expected an OID");
		return new nCObjectIdentifier(in).toString();
	}

	/**
	 * The unsigned value as exactly len big-endian bytes, with leading zeros where it is shorter.
	 */
	static byte[] unsigned(BigInteger value, int len)
	{
		byte[] b = value.toByteArray();
		byte[] ret = new byte[len];
		int n = Math.min(b.length, len);
		System.arraycopy(b, b.length - n, ret, len - n, n);
		return ret;
	}
}
