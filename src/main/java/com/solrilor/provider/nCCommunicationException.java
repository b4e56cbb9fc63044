package com.solrilor.provider;

/**
 * The device or its connection failed.
 */
public class nCCommunicationException extends nCRuntimeException
{
	public nCCommunicationException(String message)
	{
		super(message);
	}

	public nCCommunicationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
