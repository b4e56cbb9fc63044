package com.solrilor.provider;

/**
 * Unchecked failure of the provider, e.g. a security world that cannot be created.
 */
public class nCRuntimeException extends RuntimeException
{
	public nCRuntimeException(String message)
	{
		super(message);
	}

	public nCRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
