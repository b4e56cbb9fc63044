/* Stand-in for the HSM maker's client library: GenerateLogicalToken command reply (the token and its ident), written for the HSM stand-in's world and card commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_GenerateLogicalToken {
	public M_KeyID idkt;
	public M_Hash hash;
}
