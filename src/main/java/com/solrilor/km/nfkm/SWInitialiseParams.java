package com.solrilor.km.nfkm;

/**
 * Parameters of a new security world, for SecurityWorld.initialise.
 */
public class SWInitialiseParams {
}
