/* Stand-in for the HSM maker's client library: GetDelegationCert command reply, written for the HSM stand-in's FIPS commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_GetDelegationCert {
	public M_Certificate cert;
}
