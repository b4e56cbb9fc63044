package com.solrilor.provider.km;

import com.solrilor.provider.Utils;
import com.solrilor.provider.nCBadStateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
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
 * The JKS key store: the JKS of another installed provider (the first, in preference order, that
 * is not solriLorKM), found when the store is loaded, does all the work. It keeps a key from its
 * encoded form, so a KM key goes in only as far as the module exports its material.
 */
public class JKSKeyStore extends KeyStoreSpi
{
	private KeyStore fStore = null;

	public void engineLoad(InputStream stream, char[] password)
		throws IOException, NoSuchAlgorithmException, CertificateException
	{
		int df = Utils.getDebug().debugFunc(this, "engineLoad");
		try
		{
			if (fStore == null)
			{
				fStore = KeyStore.getInstance("JKS", Utils.getOtherProvider("KeyStore.JKS"));
			}
			fStore.load(stream, password);
			Utils.getDebug().debugFuncEnd(df, this);
		}
		catch (NoSuchProviderException e)
		{
			NoSuchAlgorithmException f = new NoSuchAlgorithmException(e.getMessage(), e);
			Utils.getDebug().debugFuncException(df, f);
			throw f;
		}
		catch (KeyStoreException e)
		{
			NoSuchAlgorithmException f = new NoSuchAlgorithmException(e.getMessage(), e);
			Utils.getDebug().debugFuncException(df, f);
			throw f;
		}
	}

	public void engineStore(OutputStream stream, char[] password)
		throws IOException, NoSuchAlgorithmException, CertificateException
	{
		try
		{
			fStore.store(stream, password);
		}
		catch (KeyStoreException e)
		{
			throw notLoaded(e);
		}
	}

	public Key engineGetKey(String alias, char[] password)
		throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		try
		{
			return fStore.getKey(alias, password);
		}
		catch (KeyStoreException e)
		{
			throw notLoaded(e);
		}
	}

	public Certificate[] engineGetCertificateChain(String alias)
	{
		try
		{
			return fStore.getCertificateChain(alias);
		}
		catch (KeyStoreException e)
		{
			throw notLoaded(e);
		}
	}

	public Certificate engineGetCertificate(String alias)
	{
		try
		{
			return fStore.getCertificate(alias);
		}
		catch (KeyStoreException e)
		{
			throw notLoaded(e);
		}
	}

	public Date engineGetCreationDate(String alias)
	{
		try
		{
			return fStore.getCreationDate(alias);
		}
		catch (KeyStoreException e)
		{
			throw notLoaded(e);
		}
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
		throws KeyStoreException
	{
		fStore.setKeyEntry(alias, key, password, chain);
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
	{
		fStore.setKeyEntry(alias, key, chain);
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
	{
		fStore.setCertificateEntry(alias, cert);
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		fStore.deleteEntry(alias);
	}

	public Enumeration<String> engineAliases()
	{
		try
		{
			return fStore.aliases();
		}
		catch (KeyStoreException e)
		{
			throw notLoaded(e);
		}
	}

	public boolean engineContainsAlias(String alias)
	{
		try
		{
			return fStore.containsAlias(alias);
		}
		catch (KeyStoreException e)
		{
			throw notLoaded(e);
		}
	}

	public int engineSize()
	{
		try
		{
			return fStore.size();
		}
		catch (KeyStoreException e)
		{
			throw notLoaded(e);
		}
	}

	public boolean engineIsKeyEntry(String alias)
	{
		try
		{
			return fStore.isKeyEntry(alias);
		}
		catch (KeyStoreException e)
		{
			throw notLoaded(e);
		}
	}

	public boolean engineIsCertificateEntry(String alias)
	{
		try
		{
			return fStore.isCertificateEntry(alias);
		}
		catch (KeyStoreException e)
		{
			throw notLoaded(e);
		}
	}

	public String engineGetCertificateAlias(Certificate cert)
	{
		try
		{
			return fStore.getCertificateAlias(cert);
		}
		catch (KeyStoreException e)
		{
			throw notLoaded(e);
		}
	}

	/**
	 * The other JKS answers KeyStoreException only while it is not loaded, which the KeyStore
	 * around this one does not allow.
	 */
	private static nCBadStateException notLoaded(KeyStoreException e)
	{
		return new nCBadStateException(e.getMessage());
	}
}
