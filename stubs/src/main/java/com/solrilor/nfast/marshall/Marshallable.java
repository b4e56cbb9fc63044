/* Stand-in for the HSM maker's client library: a type with a marshalled form, written from its callers. */
package com.solrilor.nfast.marshall;

public interface Marshallable {
	void marshall(MarshallContext ctx) throws MarshallTypeError;

	void printout(PrintoutContext ctx);
}
