package com.solrilor.provider;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;

/**
 * An IV as algorithm parameters. BlockCipher initialises it with the raw IV bytes; the encoded
 * form is the ASN.1 OCTET STRING, which init also takes.
 */
public class IVParameters extends AlgorithmParametersSpi
{
	private byte[] fIV;

	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
	{
		if (!(paramSpec instanceof IvParameterSpec))
			throw new InvalidParameterSpecException("Only IvParameterSpec parameters are supported");
		fIV = ((IvParameterSpec) paramSpec).getIV();
	}

	protected void engineInit(byte[] params) throws IOException
	{
		// IVs are 8 or 16 bytes, so 10 or 18 bytes can only be the encoded form
		if ((params.length == 10 || params.length == 18) && params[0] == 4 && params[1] == params.length - 2)
			fIV = Arrays.copyOfRange(params, 2, params.length);
		else
			fIV = params.clone();
	}

	protected void engineInit(byte[] params, String format) throws IOException
	{
		engineInit(params);
	}

	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException
	{
		if (!paramSpec.isAssignableFrom(IvParameterSpec.class))
			throw new InvalidParameterSpecException("Only IvParameterSpec parameters are supported");
		return paramSpec.cast(new IvParameterSpec(fIV));
	}

	protected byte[] engineGetEncoded() throws IOException
	{
		byte[] result = new byte[fIV.length + 2];
		result[0] = 4; // OCTET STRING
		result[1] = (byte) fIV.length;
		System.arraycopy(fIV, 0, result, 2, fIV.length);
		return result;
	}

	protected byte[] engineGetEncoded(String format) throws IOException
	{
		return engineGetEncoded();
	}

	protected String engineToString()
	{
		return "IV: " + Utils.bin2Hex(fIV);
	}
}
