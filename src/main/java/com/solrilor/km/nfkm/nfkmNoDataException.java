package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/**
 * The key record or its data is not available.
 */
public class nfkmNoDataException extends NFException {
	public nfkmNoDataException(String msg) {
		super(msg);
	}
}
