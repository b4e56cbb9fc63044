/* Stand-in for the HSM maker's client library: key access control list, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_ACL {
	public M_PermissionGroup[] groups;
}
