package com.solrilor.provider;

/**
 * Key factory for ECDH keys.
 */
public class nCECDHKeyFactory extends nCECKeyFactory
{
	public nCECDHKeyFactory()
	{
		super(49L, 48L, Utils.ECDHPUB_PERMS, Utils.ECDHPRIV_PERMS);
	}
}
