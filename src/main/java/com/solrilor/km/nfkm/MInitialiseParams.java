package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_InitModuleParams_f;

/**
 * Parameters for the module that initialises a security world, for SecurityWorld.initialise (ShareTarget
 * makes it a share target in the world's module list).
 */
public class MInitialiseParams {
	public NFKM_InitModuleParams_f flags = new NFKM_InitModuleParams_f();
}
