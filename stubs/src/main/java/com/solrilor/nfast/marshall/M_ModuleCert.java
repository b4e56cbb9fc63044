/* Stand-in for the HSM maker's client library: module key certificate, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_ModuleCert {
	public M_ByteBlock data;
	public void printout(PrintoutContext p) {
		p.println("ModuleCert");
	}
}
