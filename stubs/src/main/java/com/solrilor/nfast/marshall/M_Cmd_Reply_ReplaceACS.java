/* Stand-in for the HSM maker's client library: ReplaceACS command reply (the new administrator card set's logical token, whose shares are then written with WriteShare), written for the HSM stand-in's admin commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_ReplaceACS {
	public M_KeyID idkt;
}
