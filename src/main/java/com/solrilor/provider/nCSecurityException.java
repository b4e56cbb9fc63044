package com.solrilor.provider;

/**
 * The device refused to give out key material, or the key cannot be encoded.
 */
public class nCSecurityException extends RuntimeException
{
	public nCSecurityException(String message)
	{
		super(message);
	}
}
