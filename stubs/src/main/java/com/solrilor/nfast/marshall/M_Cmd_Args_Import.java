/* Stand-in for the HSM maker's client library: Import command arguments, written from its callers. */
package com.solrilor.nfast.marshall;

public class M_Cmd_Args_Import {
	public M_ModuleID module;
	public M_KeyData data;
	public M_ACL acl;
	public M_AppData appdata;
}
