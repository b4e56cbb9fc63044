/*
 * Turns DSA key specs into keys held on the device, and keys back into specs. toPublic and
 * toPrivate accept the JCA specs or X.509/PKCS#8 encodings, which are decoded into those specs
 * first. They build the p, q, g group with getDLG, add y or x, and import the data through
 * nCKeyFactory.importKey with the matching ACL mask. toSpec reads the values back from any
 * DSAPublicKey or DSAPrivateKey. A null result from any of the three lets the base class reject
 * the spec.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_DSADiscreteLogGroup;
import com.solrilor.nfast.marshall.M_KeyType_Data_DSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_DSAPublic;

import java.math.BigInteger;
import java.security.Key;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * DSA keys from DSAPublicKeySpec, DSAPrivateKeySpec, X.509 and PKCS#8.
 */
public class nCDSAKeyFactory extends nCKeyFactory
{
	Key toPublic(KeySpec keySpec) throws InvalidKeySpecException
	{
		// Decoding first lets an encoded key and a DSAPublicKeySpec share one import path.
		if (keySpec instanceof X509EncodedKeySpec)
			keySpec = X509Conv.toDSAPublic((X509EncodedKeySpec) keySpec);
		// A spec of any other type returns null; the base class turns that into
		// InvalidKeySpecException.
		if (!(keySpec instanceof DSAPublicKeySpec))
			return null;
		DSAPublicKeySpec s = (DSAPublicKeySpec) keySpec;
		M_KeyType_Data_DSAPublic data = new M_KeyType_Data_DSAPublic();
		data.dlg = getDLG(s.getP(), s.getQ(), s.getG());
		data.y = new M_Bignum(s.getY());
		// Type 3 is also what nCImportedKey pairs with DSAPUB_PERMS, so both import paths give the
		// same ACL.
		return importKey(3L, data, Utils.DSAPUB_PERMS);
	}

	Key toPrivate(KeySpec keySpec) throws InvalidKeySpecException
	{
		if (keySpec instanceof PKCS8EncodedKeySpec)
			keySpec = PKCS8Conv.toDSAPrivate((PKCS8EncodedKeySpec) keySpec);
		if (!(keySpec instanceof DSAPrivateKeySpec))
			return null;
		DSAPrivateKeySpec s = (DSAPrivateKeySpec) keySpec;
		M_KeyType_Data_DSAPrivate data = new M_KeyType_Data_DSAPrivate();
		data.dlg = getDLG(s.getP(), s.getQ(), s.getG());
		data.x = new M_Bignum(s.getX());
		// The private type is 19, not 4; nCImportedKey likewise maps 19 to DSAPRIV_PERMS.
		return importKey(19L, data, Utils.DSAPRIV_PERMS);
	}

	KeySpec toSpec(Key key, Class<?> keySpec)
	{
		// A request for KeySpec itself also matches, because isAssignableFrom accepts any
		// supertype of DSAPublicKeySpec.
		if (key instanceof DSAPublicKey && keySpec.isAssignableFrom(DSAPublicKeySpec.class))
		{
			DSAParams p = ((DSAPublicKey) key).getParams();
			return new DSAPublicKeySpec(((DSAPublicKey) key).getY(), p.getP(), p.getQ(), p.getG());
		}
		if (key instanceof DSAPrivateKey && keySpec.isAssignableFrom(DSAPrivateKeySpec.class))
		{
			DSAParams p = ((DSAPrivateKey) key).getParams();
			return new DSAPrivateKeySpec(((DSAPrivateKey) key).getX(), p.getP(), p.getQ(), p.getG());
		}
		return null;
	}

	/**
	 * Builds the group shared by public and private keys, so both carry p, q and g in the same
	 * device form.
	 */
	private static M_DSADiscreteLogGroup getDLG(BigInteger p, BigInteger q, BigInteger g)
	{
		M_DSADiscreteLogGroup dlg = new M_DSADiscreteLogGroup();
		dlg.p = new M_Bignum(p);
		dlg.q = new M_Bignum(q);
		dlg.g = new M_Bignum(g);
		return dlg;
	}
}
