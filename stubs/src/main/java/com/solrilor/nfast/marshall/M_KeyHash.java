/* Stand-in for the HSM maker's client library: key hash, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_KeyHash extends M_Hash {
}
