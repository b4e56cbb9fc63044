package com.solrilor.provider;

/**
 * Secret key factory for two-key triple DES keys (16 bytes).
 */
public class DES2SecretKeyFactoryImpl extends DESSecretKeyFactoryImpl
{
	public DES2SecretKeyFactoryImpl()
	{
		super("DES2", 16);
	}
}
