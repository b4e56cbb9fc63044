/* Stand-in for the HSM maker's client library: LoadFipsAuth command reply (the FIPS authorisation key idka, the card's logical token idkt), written for the HSM stand-in's FIPS commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_LoadFipsAuth {
	public M_KeyID idka;
	public M_KeyID idkt;
}
