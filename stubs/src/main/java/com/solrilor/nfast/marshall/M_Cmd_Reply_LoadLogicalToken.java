/* Stand-in for the HSM maker's client library: LoadLogicalToken command reply, written for the HSM stand-in's world and card commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_LoadLogicalToken {
	public M_KeyID idkt;
}
