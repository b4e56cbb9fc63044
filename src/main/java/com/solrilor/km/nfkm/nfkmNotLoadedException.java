package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/**
 * A key, card set or softcard is not loaded on the module.
 */
public class nfkmNotLoadedException extends NFException {
	public nfkmNotLoadedException(String msg) {
		super(msg);
	}
}
