/* Stand-in for the HSM maker's client library: GetCardInfo command reply (state: the slot state numbers; hash, shareno, k, n, flags, passphrase: those of a card holding a share), written for the HSM stand-in's world and card commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_GetCardInfo {
	public long state;
	public M_Word ic;
	public M_Hash hash;
	public long shareno;
	public long k;
	public long n;
	public long flags;
	public boolean passphrase;
}
