package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyGenParams;

/**
 * Makes keys of the security world on a module, protected by the module, a card set or a softcard,
 * without recording them (Key.save records them).
 */
public class KeyGenerator {
	private SecurityWorld sw = null;

	public KeyGenerator(SecurityWorld sw) {
		this.sw = sw;
	}

	public Key generateUnrecordedKey(M_KeyGenParams params, Module mod, SoftCard sc, Key seeinteg, Object extra) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
	public Key generateUnrecordedKey(M_KeyGenParams params, Module mod, CardSet cs, Key seeinteg, Object extra) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
	public Key importUnrecordedKey(M_KeyData priv, M_KeyData pub, Module mod, SoftCard sc, Key seeinteg, Object extra) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
	public Key importUnrecordedKey(M_KeyData priv, M_KeyData pub, Module mod, CardSet cs, Key seeinteg, Object extra) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
}
