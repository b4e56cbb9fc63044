package com.solrilor.km.nfkm;

/**
 * Parameters for the module that initialises a security world, for SecurityWorld.initialise.
 */
public class MInitialiseParams {
}
