/* Stand-in for the HSM maker's client library: ReadShare command reply (shares still needed; 0 when the token is complete), written for the HSM stand-in's world and card commands. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Reply_ReadShare {
	public long needed;
}
