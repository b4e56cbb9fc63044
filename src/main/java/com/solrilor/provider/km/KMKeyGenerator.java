package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.nfast.marshall.M_KeyGenParams_Size;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.provider.Utils;
import com.solrilor.provider.nCRuntimeException;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Base of the KM secret key generators: each key is made on the module through
 * solriLorKM.generateKey, protected as the protect setting says, and comes back as the KM key class
 * of its key type. The module makes the key material, so the SecureRandom is not used.
 */
public abstract class KMKeyGenerator extends KeyGeneratorSpi
{
	private long fType;
	private int fBits;

	/**
	 * @param type the device key type
	 * @param bits the key size used when init gives none
	 */
	protected KMKeyGenerator(long type, int bits)
	{
		fType = type;
		fBits = bits;
	}

	protected void engineInit(SecureRandom random)
	{
	}

	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidAlgorithmParameterException
	{
		throw new InvalidAlgorithmParameterException("This key generator takes no parameters.");
	}

	protected void engineInit(int keysize, SecureRandom random)
	{
		fBits = keysize;
	}

	protected SecretKey engineGenerateKey()
	{
		int df = Utils.getDebug().debugFunc(this, "engineGenerateKey");
		try
		{
			M_KeyGenParams params = new M_KeyGenParams();
			params.type = fType;
			M_KeyGenParams_Size size = new M_KeyGenParams_Size();
			size.bits = fBits;
			params.params = size;
			Key k = solriLorKM.generateKey(params, null, null);
			SecretKey ret = (SecretKey) newKey(fType, k, k.getKeyID(solriLorKM.getModule()));
			Utils.getDebug().debugFuncEnd(df, this, ret);
			return ret;
		}
		catch (nCRuntimeException e)
		{
			Utils.getDebug().debugFuncException(df, e);
			throw e;
		}
	}

	/**
	 * The KM key of the device key type for key, loaded as id; null for a type no KM class has.
	 */
	static KMKey newKey(long type, Key key, M_KeyID id)
	{
		switch ((int) type)
		{
		case 1: return new KMRSAPublicKey(key, id);
		case 2: return new KMRSAPrivateKey(key, id);
		case 3: return new KMDSAPublicKey(key, id);
		case 19: return new KMDSAPrivateKey(key, id);
		case 5: return new KMDHPublicKey(key, id);
		case 6: return new KMDHPrivateKey(key, id);
		case 46: return new KMECDSAPublicKey(key, id);
		case 47: return new KMECDSAPrivateKey(key, id);
		case 49: return new KMECDHPublicKey(key, id);
		case 48: return new KMECDHPrivateKey(key, id);
		case 11: return new KMDESKey(key, id);
		case 41: return new KMDES2Key(key, id);
		case 12: return new KMDESedeKey(key, id);
		case 30: return new KMRijndaelKey(key, id);
		case 18: return new KMCASTKey(key, id);
		case 32: return new KMCAST256Key(key, id);
		case 33: return new KMBlowfishKey(key, id);
		case 29: return new KMSerpentKey(key, id);
		case 31: return new KMTwofishKey(key, id);
		case 27: return new KMHmacSHA1Key(key, id);
		case 26: return new KMHmacMD5Key(key, id);
		case 37: return new KMHmacTigerKey(key, id);
		case 28: return new KMHmacRIPEMD160Key(key, id);
		case 50: return new KMHmacSHA224Key(key, id);
		case 34: return new KMHmacSHA256Key(key, id);
		case 35: return new KMHmacSHA384Key(key, id);
		case 36: return new KMHmacSHA512Key(key, id);
		case 15: return new KMArcFourKey(key, id);
		default: return null;
		}
	}
}
