/* Stand-in for the HSM maker's client library: GenerateKeyPair command arguments (RSA, DSA, DH, EC), written for the HSM stand-in's key generation. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_GenerateKeyPair {
	public M_ModuleID module;
	public M_KeyGenParams params;
	public M_ACL aclpriv;
	public M_ACL aclpub;
}
