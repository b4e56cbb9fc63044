/* Stand-in for the HSM maker's client library: BignumOp command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_BignumOp {
	public long flags;
	public M_Bignum[] stack;
	public M_StackOpVal[] ops;
	public M_Cmd_Args_BignumOp() { }
	public M_Cmd_Args_BignumOp(long flags, M_Bignum[] stack, M_StackOpVal[] ops) {
		this.flags = flags;
		this.stack = stack;
		this.ops = ops;
	}
}
