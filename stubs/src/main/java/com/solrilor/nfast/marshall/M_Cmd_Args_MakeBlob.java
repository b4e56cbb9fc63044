/* Stand-in for the HSM maker's client library: MakeBlob command arguments (flags 1: idkt, a logical token, protects the blob; else the module's world key), written for the HSM stand-in's key blobs. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_MakeBlob {
	public long flags;
	public M_KeyID key;
	public M_KeyID idkt;
}
