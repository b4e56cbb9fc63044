package com.solrilor.provider;

/**
 * Key factory for ECDSA keys.
 */
public class nCECDSAKeyFactory extends nCECKeyFactory
{
	public nCECDSAKeyFactory()
	{
		super(46L, 47L, Utils.ECDSAPUB_PERMS, Utils.ECDSAPRIV_PERMS);
	}
}
