/* Stand-in for the HSM maker's client library: GetDelegationCert command arguments (the algorithm tag), written for the HSM stand-in's FIPS commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_GetDelegationCert {
	public M_ModuleID module;
	public long algtag;
}
