/* Stand-in for the HSM maker's client library: connection failure, written from its callers. */
package com.solrilor.nfast.connect;

import com.solrilor.nfast.NFException;

public class CommandTooBig extends NFException {
	public CommandTooBig(String message) {
		super(message);
	}
}
