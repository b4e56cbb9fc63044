/* Stand-in for the HSM maker's client library: MakeBlob command reply, written for the HSM stand-in's key blobs. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_MakeBlob {
	public M_ByteBlock blob;
}
