package com.solrilor.km.nfkm;

import com.solrilor.nfast.marshall.M_KeyID;

/**
 * Administrator keys loaded by SecurityWorld.loadAdminKeys; unLoadAdminKeys stops prog.
 */
public class AdminKeys {
	LoadAdminKeys prog = null;
	private int[] indices = null;
	private M_KeyID[] keys = null;

	public AdminKeys(LoadAdminKeys prog, int[] indices, M_KeyID[] keys) {
		this.prog = prog;
		this.indices = indices;
		this.keys = keys;
	}
}
