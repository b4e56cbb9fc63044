/* Plain in-process stand-in for the HSM: a command failure, which Hsm.transact turns into the reply status. */
package com.solrilor.nfast.hsm;

public class HsmError extends RuntimeException {
	public final long status;
	public final String info;

	/** status is an M_Status number; info (may be null) becomes M_Reply.errorinfo. */
	public HsmError(long status, String info) {
		super(info);
		this.status = status;
		this.info = info;
	}
}
