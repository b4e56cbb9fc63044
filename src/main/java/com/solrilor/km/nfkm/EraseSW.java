package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/**
 * Erases the security world.
 */
public class EraseSW {
	private CmdCallBack cb = null;

	public EraseSW(CmdCallBack cb) {
		this.cb = cb;
	}

	public String go() throws NFException {
		throw new UnsupportedOperationException("issue E");
	}
}
