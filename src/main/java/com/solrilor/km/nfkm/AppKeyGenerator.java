package com.solrilor.km.nfkm;

/**
 * A key-generation application of the security world, found by its name.
 */
public interface AppKeyGenerator {
	String getAppName();
}
