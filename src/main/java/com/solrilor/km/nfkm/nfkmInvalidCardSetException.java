package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/**
 * The card set given does not protect the key.
 */
public class nfkmInvalidCardSetException extends NFException {
	public nfkmInvalidCardSetException(String msg) {
		super(msg);
	}
}
