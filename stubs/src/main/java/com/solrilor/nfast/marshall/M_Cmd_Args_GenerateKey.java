/* Stand-in for the HSM maker's client library: GenerateKey command arguments (a symmetric or HMAC key), written for the HSM stand-in's key generation. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_GenerateKey {
	public M_ModuleID module;
	public M_KeyGenParams params;
	public M_ACL acl;
}
