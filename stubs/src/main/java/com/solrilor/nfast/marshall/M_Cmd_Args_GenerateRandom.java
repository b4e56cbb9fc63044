/* Stand-in for the HSM maker's client library: GenerateRandom command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_GenerateRandom {
	public long lenbytes;
}
