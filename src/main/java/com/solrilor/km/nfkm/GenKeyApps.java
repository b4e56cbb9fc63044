package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/**
 * Lists the key-generation (or key-import) applications of the security world.
 */
public class GenKeyApps {
	private SecurityWorld sw = null;
	private CmdCallBack cb = null;

	public GenKeyApps(SecurityWorld sw, CmdCallBack cb) {
		this.sw = sw;
		this.cb = cb;
	}

	public AppKeyGenerator[] go(boolean importing) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
	/**
	 * Only the applications usable on the module with this number.
	 */
	public AppKeyGenerator[] go(boolean importing, int module) throws NFException {
		throw new UnsupportedOperationException("issue G");
	}
}
