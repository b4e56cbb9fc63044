/*
 * Removes a key's record from the world database by deleting its file, named from the application
 * name and ident.
 */
package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

import java.io.File;

/**
 * Removes a key record from the world database.
 */
public class EraseKey {
	public EraseKey(CmdCallBack cb) {
	}

	public void go(String appname, String ident) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"go",appname,ident);
		// The delete returns false both when the file is absent and when it cannot be removed, and
		// either case throws.
		if (!new File(GetInfo.worldDir(), GetInfo.keyFile(appname,ident)).delete()) {
			NFException e = new nfkmNoDataException("There is no key "+appname+" "+ident+" in the security world.");
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
		SecurityWorld.getDebug().debugFuncEnd(f,this);
	}
}
