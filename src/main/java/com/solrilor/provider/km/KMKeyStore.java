package com.solrilor.provider.km;

import com.solrilor.km.nfkm.CardSet;
import com.solrilor.km.nfkm.Key;
import com.solrilor.km.nfkm.Module;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.provider.Utils;
import com.solrilor.provider.nCRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * The solriLor.sworld key store. Its keys are kept in the security world: each is a key record of
 * the world (application "jcecsp" for the keys it records itself, ident the hex of the key's hash),
 * protected as the key was made (module, card set or softcard), so the key passwords are not used.
 * A software key set into it is imported into the world first. The stream store writes holds the
 * entries only (alias, date, the key record's application and ident and KM class, the certificates),
 * followed by a SHA-1 digest of the store password and the entries, which load checks when given a
 * password. Aliases are kept in lower case, so they match whatever their case.
 */
public class KMKeyStore extends KeyStoreSpi
{
	/** The application of the world's key records this key store makes. */
	private static final String APPNAME = "jcecsp";

	/** A key entry (ident not null), or a certificate entry (its certificate alone in chain). */
	private static class Entry
	{
		Date date;
		String appname;
		String ident;
		String kmClass;
		Certificate[] chain;
		/** The KM key, once set or loaded. */
		java.security.Key key;
	}

	private Hashtable<String, Entry> fEntries = new Hashtable<String, Entry>();

	public java.security.Key engineGetKey(String alias, char[] password)
		throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		int df = Utils.getDebug().debugFunc(this, "engineGetKey", alias);
		Entry e = fEntries.get(lower(alias));
		try
		{
			if (e != null && e.ident != null && e.key == null)
			{
				Key k = solriLorKM.getSW().getKey(e.appname, e.ident);
				if (k == null)
				{
					throw new UnrecoverableKeyException("There is no key " + e.appname + " " + e.ident
														+ " in the security world.");
				}
				Class<?> c = Class.forName(e.kmClass);
				Module m = solriLorKM.getModule();
				M_KeyID id;
				if (PublicKey.class.isAssignableFrom(c) && k.hasPubBlob())
				{
					id = k.loadPublic(m);
				}
				else if (k.isCardSetProtected())
				{
					// the card set is loaded from the slot in use first
					id = k.load(solriLorKM.getSlot());
				}
				else
				{
					// a softcard's pass phrase comes from the world's callback
					id = k.load(k.getSoftCard(), m);
				}
				e.key = newKey(c, k, id);
			}
			java.security.Key ret = (e == null) ? null : e.key;
			Utils.getDebug().debugFuncEnd(df, this, ret);
			return ret;
		}
		catch (NFException x)
		{
			UnrecoverableKeyException f = new UnrecoverableKeyException(x.getMessage());
			f.initCause(x);
			Utils.getDebug().debugFuncException(df, f);
			throw f;
		}
		catch (ClassNotFoundException x)
		{
			NoSuchAlgorithmException f = new NoSuchAlgorithmException(x.getMessage(), x);
			Utils.getDebug().debugFuncException(df, f);
			throw f;
		}
		catch (UnrecoverableKeyException x)
		{
			Utils.getDebug().debugFuncException(df, x);
			throw x;
		}
	}

	public Certificate[] engineGetCertificateChain(String alias)
	{
		Entry e = fEntries.get(lower(alias));
		return (e == null || e.ident == null) ? null : e.chain;
	}

	public Certificate engineGetCertificate(String alias)
	{
		Entry e = fEntries.get(lower(alias));
		return (e == null || e.chain == null) ? null : e.chain[0];
	}

	public Date engineGetCreationDate(String alias)
	{
		Entry e = fEntries.get(lower(alias));
		return (e == null) ? null : e.date;
	}

	/**
	 * Records the key in the world (a software key is imported as the KM key of its type first, with
	 * the public key of the chain's first certificate when it is a private key); a key recorded
	 * already keeps its record.
	 */
	public void engineSetKeyEntry(String alias, java.security.Key key, char[] password, Certificate[] chain)
		throws KeyStoreException
	{
		int df = Utils.getDebug().debugFunc(this, "engineSetKeyEntry", alias, key);
		try
		{
			java.security.Key km = key;
			if (!(key instanceof KMKey))
			{
				Class<?> c = solriLorKM.getKMClass(key);
				M_KeyData pub = null;
				if (key instanceof PrivateKey && chain != null && chain.length > 0)
				{
					pub = Utils.getKeyData(chain[0].getPublicKey());
				}
				Key k = solriLorKM.generateKey(null, Utils.getKeyData(key), pub);
				km = newKey(c, k, k.getKeyID(solriLorKM.getModule()));
			}
			Key k = ((KMKey) km).getKey();
			if (!k.isRecorded())
			{
				k.setAppName(APPNAME);
				k.setIdent(Utils.bin2Hex(k.getData().hash.value));
				CardSet cs = k.getCardSet();
				if (cs != null)
				{
					cs.load(solriLorKM.getSlot());
					k.makeBlobs(cs);
				}
				else if (k.isSoftCardProtected())
				{
					k.makeBlobs(k.getSoftCard());
				}
				else
				{
					k.makeBlobs((CardSet) null);
				}
				k.save();
			}
			Entry e = new Entry();
			e.date = new Date();
			e.appname = k.getAppName();
			e.ident = k.getIdent();
			e.kmClass = km.getClass().getName();
			e.chain = (chain == null || chain.length == 0) ? null : chain.clone();
			e.key = km;
			fEntries.put(lower(alias), e);
			Utils.getDebug().debugFuncEnd(df, this);
		}
		catch (InvalidKeyException x)
		{
			throw failed(df, x);
		}
		catch (NFException x)
		{
			throw failed(df, x);
		}
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
	{
		throw new KeyStoreException("Keys in their protected encoding are not supported by this key store.");
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
	{
		Entry e = fEntries.get(lower(alias));
		if (e != null && e.ident != null)
		{
			throw new KeyStoreException("The alias " + alias + " is a key entry.");
		}
		e = new Entry();
		e.date = new Date();
		e.chain = new Certificate[] {cert};
		fEntries.put(lower(alias), e);
	}

	/**
	 * A key entry's record goes from the world too.
	 */
	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		int df = Utils.getDebug().debugFunc(this, "engineDeleteEntry", alias);
		Entry e = fEntries.remove(lower(alias));
		try
		{
			if (e != null && e.ident != null)
			{
				Key.erase(e.appname, e.ident);
			}
			Utils.getDebug().debugFuncEnd(df, this);
		}
		catch (NFException x)
		{
			throw failed(df, x);
		}
	}

	public Enumeration<String> engineAliases()
	{
		return fEntries.keys();
	}

	public boolean engineContainsAlias(String alias)
	{
		return fEntries.containsKey(lower(alias));
	}

	public int engineSize()
	{
		return fEntries.size();
	}

	public boolean engineIsKeyEntry(String alias)
	{
		Entry e = fEntries.get(lower(alias));
		return e != null && e.ident != null;
	}

	public boolean engineIsCertificateEntry(String alias)
	{
		Entry e = fEntries.get(lower(alias));
		return e != null && e.ident == null;
	}

	public String engineGetCertificateAlias(Certificate cert)
	{
		Enumeration<String> aliases = fEntries.keys();
		while (aliases.hasMoreElements())
		{
			String alias = aliases.nextElement();
			if (cert.equals(engineGetCertificate(alias)))
			{
				return alias;
			}
		}
		return null;
	}

	public void engineStore(OutputStream stream, char[] password)
		throws IOException, NoSuchAlgorithmException, CertificateException
	{
		int df = Utils.getDebug().debugFunc(this, "engineStore");
		MessageDigest md = digest(password);
		DataOutputStream out = new DataOutputStream(new DigestOutputStream(stream, md));
		out.writeInt(fEntries.size());
		Enumeration<String> aliases = fEntries.keys();
		while (aliases.hasMoreElements())
		{
			String alias = aliases.nextElement();
			Entry e = fEntries.get(alias);
			out.writeUTF(alias);
			out.writeLong(e.date.getTime());
			out.writeBoolean(e.ident != null);
			if (e.ident != null)
			{
				out.writeUTF(e.appname);
				out.writeUTF(e.ident);
				out.writeUTF(e.kmClass);
			}
			out.writeInt((e.chain == null) ? 0 : e.chain.length);
			for (int i = 0; e.chain != null && i < e.chain.length; i++)
			{
				byte[] der = e.chain[i].getEncoded();
				out.writeUTF(e.chain[i].getType());
				out.writeInt(der.length);
				out.write(der);
			}
		}
		out.flush();
		stream.write(md.digest());
		stream.flush();
		Utils.getDebug().debugFuncEnd(df, this);
	}

	/**
	 * A null stream gives an empty key store.
	 */
	public void engineLoad(InputStream stream, char[] password)
		throws IOException, NoSuchAlgorithmException, CertificateException
	{
		int df = Utils.getDebug().debugFunc(this, "engineLoad");
		Hashtable<String, Entry> entries = new Hashtable<String, Entry>();
		if (stream != null)
		{
			MessageDigest md = digest(password);
			DataInputStream in = new DataInputStream(new DigestInputStream(stream, md));
			for (int n = in.readInt(); n > 0; n--)
			{
				String alias = in.readUTF();
				Entry e = new Entry();
				e.date = new Date(in.readLong());
				if (in.readBoolean())
				{
					e.appname = in.readUTF();
					e.ident = in.readUTF();
					e.kmClass = in.readUTF();
				}
				int certs = in.readInt();
				if (certs > 0)
				{
					e.chain = new Certificate[certs];
				}
				for (int i = 0; i < certs; i++)
				{
					CertificateFactory cf = CertificateFactory.getInstance(in.readUTF());
					byte[] der = new byte[in.readInt()];
					in.readFully(der);
					e.chain[i] = cf.generateCertificate(new ByteArrayInputStream(der));
				}
				entries.put(alias, e);
			}
			byte[] check = md.digest();
			byte[] stored = new byte[check.length];
			new DataInputStream(stream).readFully(stored);
			if (password != null && !MessageDigest.isEqual(check, stored))
			{
				IOException e = new IOException("The key store was tampered with, or the password is incorrect.");
				Utils.getDebug().debugFuncException(df, e);
				throw e;
			}
		}
		fEntries = entries;
		Utils.getDebug().debugFuncEnd(df, this);
	}

	private static String lower(String alias)
	{
		return alias.toLowerCase(Locale.ENGLISH);
	}

	/**
	 * The digest of the stream, begun with the password (none when null).
	 */
	private static MessageDigest digest(char[] password) throws NoSuchAlgorithmException, IOException
	{
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		if (password != null)
		{
			md.update(new String(password).getBytes("UTF-8"));
		}
		return md;
	}

	/**
	 * The KM key of class c (one of getKMClass's) for the world's key k, loaded as id.
	 */
	private static java.security.Key newKey(Class<?> c, Key k, M_KeyID id)
	{
		try
		{
			return (java.security.Key) c.getDeclaredConstructor(Key.class, M_KeyID.class).newInstance(k, id);
		}
		catch (ReflectiveOperationException e)
		{
			throw new nCRuntimeException(e.toString(), e);
		}
	}

	private KeyStoreException failed(int df, Exception x)
	{
		KeyStoreException f = new KeyStoreException(x.getMessage(), x);
		Utils.getDebug().debugFuncException(df, f);
		return f;
	}
}
