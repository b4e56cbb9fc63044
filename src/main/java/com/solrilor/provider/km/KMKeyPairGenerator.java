package com.solrilor.provider.km;

import com.solrilor.km.nfkm.Key;
import com.solrilor.km.nfkm.Module;
import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_DSADiscreteLogGroup;
import com.solrilor.nfast.marshall.M_DiscreteLogGroup;
import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.nfast.marshall.M_KeyGenParams_DH;
import com.solrilor.nfast.marshall.M_KeyGenParams_DSA;
import com.solrilor.nfast.marshall.M_KeyGenParams_EC;
import com.solrilor.nfast.marshall.M_KeyGenParams_Size;
import com.solrilor.provider.Conversions;
import com.solrilor.provider.Utils;
import com.solrilor.provider.nCRuntimeException;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import javax.crypto.spec.DHParameterSpec;

/**
 * Base of the KM key pair generators: each pair is made on the module through
 * solriLorKM.generateKey, protected as the protect setting says, and comes back as the KM key
 * classes of its two halves. The parameters follow the private half's type: a key size (RSA, DSA,
 * DH; for EC the curve secp<size>r1), DSA or DH parameters, or an EC curve (ECGenParameterSpec
 * naming one of the SupportedCurves, or ECParameterSpec). The SecureRandom is not used.
 */
public abstract class KMKeyPairGenerator extends KeyPairGeneratorSpi
{
	private long fType;
	private long fPubType;
	/** The M_KeyGenParams_* of the next pair. */
	private Object fParams;

	/**
	 * @param type the device key type of the private half
	 * @param pubType that of the public half
	 * @param keysize the key size used when initialize is not called
	 */
	protected KMKeyPairGenerator(long type, long pubType, int keysize)
	{
		fType = type;
		fPubType = pubType;
		initialize(keysize, null);
	}

	public void initialize(int keysize, SecureRandom random)
	{
		int df = Utils.getDebug().debugFunc(this, "initialize", new Integer(keysize));
		switch ((int) fType)
		{
		case 19:
			M_KeyGenParams_DSA dsa = new M_KeyGenParams_DSA();
			dsa.bits = keysize;
			fParams = dsa;
			break;
		case 6:
			M_KeyGenParams_DH dh = new M_KeyGenParams_DH();
			dh.bits = keysize;
			fParams = dh;
			break;
		case 47:
		case 48:
			try
			{
				fParams = curve(new ECGenParameterSpec("secp" + keysize + "r1"));
			}
			catch (GeneralSecurityException e)
			{
				InvalidParameterException f = new InvalidParameterException("No supported curve of size " + keysize);
				Utils.getDebug().debugFuncException(df, f);
				throw f;
			}
			break;
		default:
			M_KeyGenParams_Size size = new M_KeyGenParams_Size();
			size.bits = keysize;
			fParams = size;
		}
		Utils.getDebug().debugFuncEnd(df, this);
	}

	public void initialize(AlgorithmParameterSpec params, SecureRandom random)
		throws InvalidAlgorithmParameterException
	{
		int df = Utils.getDebug().debugFunc(this, "initialize", params);
		if (fType == 19L && params instanceof DSAParameterSpec)
		{
			DSAParameterSpec spec = (DSAParameterSpec) params;
			M_KeyGenParams_DSA dsa = new M_KeyGenParams_DSA();
			dsa.dlg = new M_DSADiscreteLogGroup();
			dsa.dlg.p = new M_Bignum(spec.getP());
			dsa.dlg.q = new M_Bignum(spec.getQ());
			dsa.dlg.g = new M_Bignum(spec.getG());
			dsa.bits = spec.getP().bitLength();
			fParams = dsa;
		}
		else if (fType == 6L && params instanceof DHParameterSpec)
		{
			DHParameterSpec spec = (DHParameterSpec) params;
			M_KeyGenParams_DH dh = new M_KeyGenParams_DH();
			dh.dlg = new M_DiscreteLogGroup(new M_Bignum(spec.getP()), new M_Bignum(spec.getG()));
			dh.bits = spec.getP().bitLength();
			fParams = dh;
		}
		else if ((fType == 47L || fType == 48L)
				 && (params instanceof ECGenParameterSpec || params instanceof ECParameterSpec))
		{
			try
			{
				fParams = curve(params);
			}
			catch (GeneralSecurityException e)
			{
				InvalidAlgorithmParameterException f = new InvalidAlgorithmParameterException(e.getMessage(), e);
				Utils.getDebug().debugFuncException(df, f);
				throw f;
			}
		}
		else
		{
			InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(
				"Unsupported parameters for this key pair generator: " + params);
			Utils.getDebug().debugFuncException(df, e);
			throw e;
		}
		Utils.getDebug().debugFuncEnd(df, this);
	}

	public KeyPair generateKeyPair()
	{
		int df = Utils.getDebug().debugFunc(this, "generateKeyPair");
		try
		{
			M_KeyGenParams params = new M_KeyGenParams();
			params.type = fType;
			params.params = fParams;
			Key k = solriLorKM.generateKey(params, null, null);
			Module m = solriLorKM.getModule();
			KeyPair ret = new KeyPair((PublicKey) KMKeyGenerator.newKey(fPubType, k, k.getPublicKeyID(m)),
									  (PrivateKey) KMKeyGenerator.newKey(fType, k, k.getKeyID(m)));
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
	 * The curve of spec, under the name the device knows it by.
	 */
	private static M_KeyGenParams_EC curve(AlgorithmParameterSpec spec) throws GeneralSecurityException
	{
		if (spec instanceof ECGenParameterSpec)
		{
			AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
			ap.init(spec);
			spec = ap.getParameterSpec(ECParameterSpec.class);
		}
		M_KeyGenParams_EC ec = new M_KeyGenParams_EC();
		ec.curve = Conversions.toECCurve((ECParameterSpec) spec);
		return ec;
	}
}
