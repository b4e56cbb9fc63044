/* Stand-in for the HSM maker's client library: Encrypt command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_Encrypt {
	public long flags;
	public M_KeyID key;
	public long mech;
	public M_PlainText plain;
	public M_IV given_iv;
	public void set_given_iv(M_IV given_iv) {
		this.given_iv = given_iv;
	}
}
