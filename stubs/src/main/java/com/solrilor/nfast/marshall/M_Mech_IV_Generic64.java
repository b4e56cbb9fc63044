/* Stand-in for the HSM maker's client library: 64-bit IV, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Mech_IV_Generic64 {
	public M_Block64 iv;
}
