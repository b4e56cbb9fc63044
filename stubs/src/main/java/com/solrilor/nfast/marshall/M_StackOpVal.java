/* Stand-in for the HSM maker's client library: BignumOp operation, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_StackOpVal {
	public long op;
	public long val;
	public M_StackOpVal() { }
	public M_StackOpVal(long op, long val) {
		this.op = op;
		this.val = val;
	}
}
