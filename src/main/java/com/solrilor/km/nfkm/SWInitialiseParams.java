package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_InitWorldParams_f;

/**
 * Parameters of a new security world, for SecurityWorld.initialise: its options, the k of n of its
 * administrator card set, the protection key type (a key type number) and the cipher suite it records.
 */
public class SWInitialiseParams {
	public NFKM_InitWorldParams_f flags = new NFKM_InitWorldParams_f();
	public int k = 1;
	public int n = 1;
	public long kmtype = 30L; // Rijndael
	public long suite = 1L;
}
