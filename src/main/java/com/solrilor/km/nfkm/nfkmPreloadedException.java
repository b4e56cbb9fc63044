package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/**
 * Preloaded (existing) objects cannot be used or saved this way.
 */
public class nfkmPreloadedException extends NFException {
	public nfkmPreloadedException(String msg) {
		super(msg);
	}
}
