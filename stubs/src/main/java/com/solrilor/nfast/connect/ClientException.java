/* Stand-in for the HSM maker's client library: connection failure, written from its callers. */
package com.solrilor.nfast.connect;

import com.solrilor.nfast.NFException;

public class ClientException extends NFException {
	public ClientException(String message) {
		super(message);
	}
}
