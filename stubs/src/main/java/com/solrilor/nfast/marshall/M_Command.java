/* Stand-in for the HSM maker's client library: command, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Command {
	public long cmd;
	public long flags;
	public Object args;
	public M_CertificateList certs;
	public M_Command() { }
	public M_Command(long cmd, long flags, Object args) {
		this.cmd = cmd;
		this.flags = flags;
		this.args = args;
	}
}
