/*
 * Base of the device-backed JCA keys: getInstance asks the device for a key's type with
 * GetKeyInfoEx and builds the matching subclass. All of them share fKeyID and route encoding and
 * size queries through Utils and the device.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_KeyType;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

/**
 * A key object on the device, made into a JCA key of the matching type. The getters read the key
 * from the device each time.
 */
public abstract class CoreKey implements nCKey, Key
{
	protected M_KeyID fKeyID;

	protected CoreKey(M_KeyID id)
	{
		fKeyID = id;
	}

	/**
	 * The key class follows the device's key type; any other type is a secret key.
	 */
	public static CoreKey getInstance(M_KeyID id) throws NoSuchAlgorithmException, InvalidKeyException
	{
		int df = Utils.getDebug().debugFunc(CoreKey.class, "getInstance", id);
		long type = getKeyInfo(id).type;
		CoreKey ret;
		// The long type is narrowed to int for the switch; for example, type 30 yields a
		// CoreSecretKey named "AES" and type 2 a CoreRSAPrivateKey. The ECDH pair runs private 48
		// and public 49, the reverse of the ECDSA pair's order.
		switch ((int) type)
		{
		case 1: ret = new CoreRSAPublicKey(id); break;
		case 2: ret = new CoreRSAPrivateKey(id); break;
		case 3: ret = new CoreDSAPublicKey(id); break;
		case 19: ret = new CoreDSAPrivateKey(id); break;
		case 5: ret = new CoreDHPublicKey(id); break;
		case 6: ret = new CoreDHPrivateKey(id); break;
		case 46: ret = new CoreECDSAPublicKey(id); break;
		case 47: ret = new CoreECDSAPrivateKey(id); break;
		case 49: ret = new CoreECDHPublicKey(id); break;
		case 48: ret = new CoreECDHPrivateKey(id); break;
		case 12: ret = new CoreSecretKey(id, "DESede"); break;
		case 30: ret = new CoreSecretKey(id, "AES"); break;
		// Any unlisted type becomes a secret key whose algorithm string is the device's type name
		// from M_KeyType.toString.
		default: ret = new CoreSecretKey(id, M_KeyType.toString(type));
		}
		Utils.getDebug().debugFuncEnd(df, CoreKey.class, ret);
		return ret;
	}

	/**
	 * Sends GetKeyInfoEx, command 129, for this key and returns the reply. getInstance and
	 * getKeySize each call it again, so no reply is kept.
	 */
	static M_Cmd_Reply_GetKeyInfoEx getKeyInfo(M_KeyID id)
	{
		M_Command cmd = new M_Command();
		cmd.cmd = 129L; // GetKeyInfoEx
		cmd.args = new M_Cmd_Args_GetKeyInfoEx(0L, id);
		return (M_Cmd_Reply_GetKeyInfoEx) Utils.transact(cmd).reply;
	}

	public M_KeyID getKeyID()
	{
		return fKeyID;
	}

	public int getKeySize()
	{
		// The reply's length value is narrowed to int as the device reports it.
		return (int) getKeyInfo(fKeyID).length.value;
	}

	public String getFormat()
	{
		return Utils.getFormat(fKeyID);
	}

	public byte[] getEncoded()
	{
		return Utils.getEncoded(fKeyID);
	}
}
