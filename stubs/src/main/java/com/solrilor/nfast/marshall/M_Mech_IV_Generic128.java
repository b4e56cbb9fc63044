/* Stand-in for the HSM maker's client library: 128-bit IV, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Mech_IV_Generic128 {
	public M_Block128 iv;
}
