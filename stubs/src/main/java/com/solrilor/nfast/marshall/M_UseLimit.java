/* Stand-in for the HSM maker's client library: ACL use limit, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_UseLimit {
}
