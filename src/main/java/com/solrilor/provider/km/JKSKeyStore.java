/*
 * Every engine method forwards to fStore, the delegate KeyStoreSpi. engineLoad creates fStore on
 * its first call, so it must run before any other method, since none of the others checks fStore
 * for null. All entries, passwords, formats and errors are the delegate's. This class adds only
 * the lookup of the delegate and debug tracing on load.
 */
package com.solrilor.provider.km;

import com.solrilor.provider.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * The JKS key store: the JKS engine of another installed provider (the first, in preference order,
 * that is not solriLorKM), found when the store is loaded, does all the work. It keeps a key from
 * its encoded form, so a KM key goes in only as far as the module exports its material.
 */
public class JKSKeyStore extends KeyStoreSpi
{
	/**
	 * Null until the first engineLoad; later loads reuse the same delegate.
	 */
	private KeyStoreSpi fStore = null;

	public void engineLoad(InputStream stream, char[] password)
		throws IOException, NoSuchAlgorithmException, CertificateException
	{
		int df = Utils.getDebug().debugFunc(this, "engineLoad");
		try
		{
			if (fStore == null)
			{
				// For the KeyStore type, newInstance must be given null as its constructor
				// parameter. A NoSuchAlgorithmException from it propagates without being traced.
				fStore = (KeyStoreSpi) Utils.getOtherProvider("KeyStore.JKS").getService("KeyStore", "JKS").newInstance(null);
			}
			fStore.engineLoad(stream, password);
			// Traced only on success; IOException and CertificateException from the delegate pass
			// through untraced.
			Utils.getDebug().debugFuncEnd(df, this);
		}
		catch (NoSuchProviderException e)
		{
			// engineLoad cannot declare NoSuchProviderException, so it is rethrown as
			// NoSuchAlgorithmException with the cause kept.
			NoSuchAlgorithmException f = new NoSuchAlgorithmException(e.getMessage(), e);
			Utils.getDebug().debugFuncException(df, f);
			throw f;
		}
	}

	public void engineStore(OutputStream stream, char[] password)
		throws IOException, NoSuchAlgorithmException, CertificateException
	{
		// Written in the delegate's own JKS format, including its password protection.
		fStore.engineStore(stream, password);
	}

	public Key engineGetKey(String alias, char[] password)
		throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		// Password checks and key recovery are done by the delegate.
		return fStore.engineGetKey(alias, password);
	}

	public Certificate[] engineGetCertificateChain(String alias)
	{
		return fStore.engineGetCertificateChain(alias);
	}

	public Certificate engineGetCertificate(String alias)
	{
		return fStore.engineGetCertificate(alias);
	}

	public Date engineGetCreationDate(String alias)
	{
		return fStore.engineGetCreationDate(alias);
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
		throws KeyStoreException
	{
		fStore.engineSetKeyEntry(alias, key, password, chain);
	}

	/**
	 * Protected key bytes are passed on unchanged for the delegate to accept or refuse.
	 */
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
	{
		fStore.engineSetKeyEntry(alias, key, chain);
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
	{
		fStore.engineSetCertificateEntry(alias, cert);
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		fStore.engineDeleteEntry(alias);
	}

	public Enumeration<String> engineAliases()
	{
		// Aliases, counts and entry tests reflect the delegate's contents as loaded and changed
		// since.
		return fStore.engineAliases();
	}

	public boolean engineContainsAlias(String alias)
	{
		return fStore.engineContainsAlias(alias);
	}

	public int engineSize()
	{
		return fStore.engineSize();
	}

	public boolean engineIsKeyEntry(String alias)
	{
		return fStore.engineIsKeyEntry(alias);
	}

	public boolean engineIsCertificateEntry(String alias)
	{
		return fStore.engineIsCertificateEntry(alias);
	}

	public String engineGetCertificateAlias(Certificate cert)
	{
		return fStore.engineGetCertificateAlias(cert);
	}
}
