/* Stand-in for the HSM maker's client library: LoadBlob command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_LoadBlob {
	public long flags;
	public M_ModuleID module;
	public M_ByteBlock blob;
	public M_KeyID idkb;
}
