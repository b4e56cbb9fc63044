/* Stand-in for the HSM maker's client library: unmarshalling ran out of data, written from its callers. */
package com.solrilor.nfast.marshall;

import com.solrilor.nfast.NFException;

public class UnmarshallNoDataLeft extends NFException {
	public UnmarshallNoDataLeft(String message) {
		super(message);
	}
}
