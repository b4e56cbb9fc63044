/*
 * Turns DH key specs into keys held on the device, and keys back into specs. toPublic and
 * toPrivate accept the JCA specs or X.509/PKCS#8 encodings, which are first decoded into those
 * specs. They copy p, g and the key value into device key data and import it through
 * nCKeyFactory.importKey. toSpec reads the values back from any DHPublicKey or DHPrivateKey. A
 * null result tells the base class that the spec is of another type.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_DiscreteLogGroup;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPublic;

import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * DH keys from DHPublicKeySpec, DHPrivateKeySpec, X.509 and PKCS#8. The device keeps p and g of
 * the group, not the private value length.
 */
public class nCDHKeyFactory extends nCKeyFactory
{
	Key toPublic(KeySpec keySpec) throws InvalidKeySpecException
	{
		// An encoded spec is decoded into a DHPublicKeySpec first, so both forms share the import
		// path below.
		if (keySpec instanceof X509EncodedKeySpec)
			keySpec = X509Conv.toDHPublic((X509EncodedKeySpec) keySpec);
		// This returns null rather than throwing; the base class's check turns null into an
		// InvalidKeySpecException naming the spec's class.
		if (!(keySpec instanceof DHPublicKeySpec))
			return null;
		DHPublicKeySpec s = (DHPublicKeySpec) keySpec;
		M_KeyType_Data_DHPublic data = new M_KeyType_Data_DHPublic();
		data.dlg = new M_DiscreteLogGroup(new M_Bignum(s.getP()), new M_Bignum(s.getG()));
		// The spec's public value y is stored in the gx field.
		data.gx = new M_Bignum(s.getY());
		// Type 5 is the type nCImportedKey pairs with DHPUB_PERMS, so keys from either path get
		// the same ACL.
		return importKey(5L, data, Utils.DHPUB_PERMS);
	}

	Key toPrivate(KeySpec keySpec) throws InvalidKeySpecException
	{
		if (keySpec instanceof PKCS8EncodedKeySpec)
			keySpec = PKCS8Conv.toDHPrivate((PKCS8EncodedKeySpec) keySpec);
		if (!(keySpec instanceof DHPrivateKeySpec))
			return null;
		DHPrivateKeySpec s = (DHPrivateKeySpec) keySpec;
		M_KeyType_Data_DHPrivate data = new M_KeyType_Data_DHPrivate();
		data.dlg = new M_DiscreteLogGroup(new M_Bignum(s.getP()), new M_Bignum(s.getG()));
		data.x = new M_Bignum(s.getX());
		// Type 6 pairs with DHPRIV_PERMS, as in nCImportedKey.
		return importKey(6L, data, Utils.DHPRIV_PERMS);
	}

	KeySpec toSpec(Key key, Class<?> keySpec)
	{
		// isAssignableFrom lets a caller ask for KeySpec itself as well as DHPublicKeySpec. Only
		// y, p and g are copied into the spec.
		if (key instanceof DHPublicKey && keySpec.isAssignableFrom(DHPublicKeySpec.class))
		{
			DHParameterSpec p = ((DHPublicKey) key).getParams();
			return new DHPublicKeySpec(((DHPublicKey) key).getY(), p.getP(), p.getG());
		}
		if (key instanceof DHPrivateKey && keySpec.isAssignableFrom(DHPrivateKeySpec.class))
		{
			DHParameterSpec p = ((DHPrivateKey) key).getParams();
			return new DHPrivateKeySpec(((DHPrivateKey) key).getX(), p.getP(), p.getG());
		}
		return null;
	}
}
