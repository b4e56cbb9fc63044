package com.solrilor.km.nfkm;

import com.solrilor.nfast.marshall.M_KeyID;

/**
 * Administrator keys loaded by SecurityWorld.loadAdminKeys: keys[i] is the key ID of the admin key
 * the i-th of its indices names. unLoadAdminKeys stops prog.
 */
public class AdminKeys {
	LoadAdminKeys prog = null;
	M_KeyID[] keys = null;

	public AdminKeys(LoadAdminKeys prog, int[] indices, M_KeyID[] keys) {
		this.prog = prog;
		this.keys = keys;
	}
}
