/* Stand-in for the HSM maker's client library: InitWorld command reply (idkt: the new administrator card set's logical token, hash its ident; hashes: one per admin key asked for), written for the HSM stand-in's world and card commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_InitWorld {
	public M_KeyID idkt;
	public M_Hash hash;
	public M_Hash[] hashes;
}
