/* Plain in-process stand-in for the HSM: one object (key, logical token, ...) in its object table. */
package com.solrilor.nfast.hsm;

import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyData;

public class HsmObject {
	/** Key type number (M_KeyData.type numbers). */
	public long type;
	/** The key material. */
	public M_KeyData data;
	/** ACL OpPermissions mask. */
	public long perms;
	public M_Hash hash;
	/** Whatever else the handler that made the object keeps with it. */
	public Object extra;
}
