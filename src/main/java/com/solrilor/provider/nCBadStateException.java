package com.solrilor.provider;

/**
 * The security world, module or card is not in a state that allows the operation.
 */
public class nCBadStateException extends nCRuntimeException
{
	public nCBadStateException(String message)
	{
		super(message);
	}
}
