package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

/**
 * The module answered a command with a non-zero status.
 */
public class nfkmTransactException extends NFException {
	public nfkmTransactException(String msg) {
		super(msg);
	}
}
