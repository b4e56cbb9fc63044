/*
 * Wraps a key from outside the provider as an nCKey. The constructor turns it into device key
 * data, picks the ACL mask for its key type, imports it and keeps only the resulting key ID.
 * getKeySize asks the device for the key's length on each call.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyID;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * A key from outside the provider, imported onto the device.
 */
public class nCImportedKey implements nCKey
{
	private M_KeyID fKeyID;

	/**
	 * Imports the key material with the ACL mask of its key type.
	 */
	public nCImportedKey(Key key) throws InvalidKeyException
	{
		int df = Utils.getDebug().debugFunc(this, "nCImportedKey", key);
		try
		{
			M_KeyData keyData = Utils.getKeyData(key);
			long perms;
			// The type numbers match the ones the key factories import with, so a key imported
			// here gets the same ACL as one made from a spec; for example, type 2 gets
			// RSAPRIV_PERMS. Types not listed fall to SYMKEY_PERMS.
			switch ((int) keyData.type)
			{
			case 1: perms = Utils.RSAPUB_PERMS; break;
			case 2: perms = Utils.RSAPRIV_PERMS; break;
			case 3: perms = Utils.DSAPUB_PERMS; break;
			case 19: perms = Utils.DSAPRIV_PERMS; break;
			case 5: perms = Utils.DHPUB_PERMS; break;
			case 6: perms = Utils.DHPRIV_PERMS; break;
			case 46: perms = Utils.ECDSAPUB_PERMS; break;
			case 47: perms = Utils.ECDSAPRIV_PERMS; break;
			case 49: perms = Utils.ECDHPUB_PERMS; break;
			case 48: perms = Utils.ECDHPRIV_PERMS; break;
			// These eight types all take the HMAC mask.
			case 26: case 27: case 28: case 34: case 35: case 36: case 37: case 50:
				perms = Utils.HMACKEY_PERMS; break;
			default: perms = Utils.SYMKEY_PERMS;
			}
			// If the import fails, the InvalidKeyException is logged and rethrown, and no object
			// is created.
			fKeyID = Utils.importKey(keyData, perms);
		}
		catch (InvalidKeyException e)
		{
			Utils.getDebug().debugFuncException(df, e);
			throw e;
		}
		Utils.getDebug().debugFuncEnd(df, this);
	}

	public M_KeyID getKeyID()
	{
		return fKeyID;
	}

	/**
	 * Key size in bits, as the device reports it.
	 */
	public int getKeySize()
	{
		int df = Utils.getDebug().debugFunc(this, "getKeySize");

		// Each call sends a device query; the size is not cached.
		int size = (int) CoreKey.getKeyInfo(fKeyID).length.value;

		Utils.getDebug().debugFuncEnd(df, this, new Integer(size));
		return size;
	}
}
