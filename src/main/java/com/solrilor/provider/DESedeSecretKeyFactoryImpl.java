package com.solrilor.provider;

/**
 * Secret key factory for triple DES keys (24 bytes).
 */
public class DESedeSecretKeyFactoryImpl extends DESSecretKeyFactoryImpl
{
	public DESedeSecretKeyFactoryImpl()
	{
		super("DESede", 24);
	}
}
