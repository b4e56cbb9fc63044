/* Stand-in for the HSM maker's client library: marshalling type error, written from its callers. */
package com.solrilor.nfast.marshall;

import com.solrilor.nfast.NFException;

public class MarshallTypeError extends NFException {
	public MarshallTypeError(String message) {
		super(message);
	}
}
