package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/**
 * Removes a key record from the world database.
 */
public class EraseKey {
	private CmdCallBack cb = null;

	public EraseKey(CmdCallBack cb) {
		this.cb = cb;
	}

	public void go(String appname, String ident) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
}
