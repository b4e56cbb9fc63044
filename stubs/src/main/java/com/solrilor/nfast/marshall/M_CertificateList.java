/* Stand-in for the HSM maker's client library: certificate list, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_CertificateList {
	public M_Certificate[] certs;
	public M_CertificateList() { }
	public M_CertificateList(M_Certificate[] certs) {
		this.certs = certs;
	}
}
