/* Stand-in for the HSM maker's client library: its checked exception, written from its callers. */
package com.solrilor.nfast;

public class NFException extends Exception {
	public NFException(String message) {
		super(message);
	}
}
