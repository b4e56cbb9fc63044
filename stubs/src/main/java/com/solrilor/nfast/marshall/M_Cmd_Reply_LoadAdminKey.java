/* Stand-in for the HSM maker's client library: LoadAdminKey command reply (the admin key's ID), written for the HSM stand-in's admin commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_LoadAdminKey {
	public M_KeyID idka;
}
