/* Stand-in for the HSM maker's client library: BignumOp command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_BignumOp {
	public M_Bignum[] stackout;
}
