/* Stand-in for the HSM maker's client library: command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Reply {
	public long cmd;
	public long status;
	public Object errorinfo;
	public Object reply;
}
