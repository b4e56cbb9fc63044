/* Stand-in for the HSM maker's client library: LoadSoftCard command reply, written for the HSM stand-in's world and card commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_LoadSoftCard {
	public M_KeyID idkt;
}
