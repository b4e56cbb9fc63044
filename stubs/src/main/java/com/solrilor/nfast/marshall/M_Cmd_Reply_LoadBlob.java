/* Stand-in for the HSM maker's client library: LoadBlob command reply, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_LoadBlob {
	public M_KeyID idka;
}
