/* Stand-in for the HSM maker's client library: ACL permission group, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_PermissionGroup {
	public long flags;
	public M_UseLimit[] limits;
	public M_Action[] actions;
}
