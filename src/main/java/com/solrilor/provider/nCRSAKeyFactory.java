/*
 * Turns RSA key specs into keys held on the device, and keys back into specs. toPublic and
 * toPrivate accept the JCA specs or X.509/PKCS#8 encodings, which are decoded into those specs
 * first. They copy the values into device key data and import it through nCKeyFactory.importKey.
 * toSpec reads the values back from an RSAPublicKey or RSAPrivateCrtKey. A null result from any of
 * the three lets the base class reject the spec.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPublic;

import java.security.Key;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA keys from RSAPublicKeySpec, RSAPrivateCrtKeySpec, X.509 and PKCS#8. The device keeps a
 * private key as p, q, e and the CRT values only.
 */
public class nCRSAKeyFactory extends nCKeyFactory
{
	Key toPublic(KeySpec keySpec) throws InvalidKeySpecException
	{
		// Decoding first lets an encoded key and an RSAPublicKeySpec share one import path.
		if (keySpec instanceof X509EncodedKeySpec)
			keySpec = X509Conv.toRSAPublic((X509EncodedKeySpec) keySpec);
		if (!(keySpec instanceof RSAPublicKeySpec))
			return null;
		RSAPublicKeySpec s = (RSAPublicKeySpec) keySpec;
		M_KeyType_Data_RSAPublic data = new M_KeyType_Data_RSAPublic();
		data.n = new M_Bignum(s.getModulus());
		data.e = new M_Bignum(s.getPublicExponent());
		// Type 1 is the type nCImportedKey pairs with RSAPUB_PERMS.
		return importKey(1L, data, Utils.RSAPUB_PERMS);
	}

	Key toPrivate(KeySpec keySpec) throws InvalidKeySpecException
	{
		if (keySpec instanceof PKCS8EncodedKeySpec)
			keySpec = PKCS8Conv.toRSAPrivate((PKCS8EncodedKeySpec) keySpec);
		// A plain RSAPrivateKeySpec, which holds only the modulus and private exponent, returns
		// null here and is rejected by the base class.
		if (!(keySpec instanceof RSAPrivateCrtKeySpec))
			return null;
		RSAPrivateCrtKeySpec s = (RSAPrivateCrtKeySpec) keySpec;
		M_KeyType_Data_RSAPrivate data = new M_KeyType_Data_RSAPrivate();
		// The spec's modulus and private exponent are not sent.
		data.p = new M_Bignum(s.getPrimeP());
		data.q = new M_Bignum(s.getPrimeQ());
		data.e = new M_Bignum(s.getPublicExponent());
		data.dmp1 = new M_Bignum(s.getPrimeExponentP());
		data.dmq1 = new M_Bignum(s.getPrimeExponentQ());
		data.iqmp = new M_Bignum(s.getCrtCoefficient());
		// Type 2 pairs with RSAPRIV_PERMS, as in nCImportedKey.
		return importKey(2L, data, Utils.RSAPRIV_PERMS);
	}

	KeySpec toSpec(Key key, Class<?> keySpec)
	{
		if (key instanceof RSAPublicKey && keySpec.isAssignableFrom(RSAPublicKeySpec.class))
			return new RSAPublicKeySpec(((RSAPublicKey) key).getModulus(), ((RSAPublicKey) key).getPublicExponent());
		// Only a CRT private key can be returned as a spec. Its private exponent comes from the
		// key object, since toPrivate does not send it to the device.
		if (key instanceof RSAPrivateCrtKey && keySpec.isAssignableFrom(RSAPrivateCrtKeySpec.class))
		{
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
			return new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
				k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient());
		}
		return null;
	}
}
