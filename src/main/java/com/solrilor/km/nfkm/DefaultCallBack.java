package com.solrilor.km.nfkm;

/**
 * The callback used when none is given: it asks on the console.
 */
public class DefaultCallBack implements CmdCallBack {
	public DefaultCallBack() {
	}
}
