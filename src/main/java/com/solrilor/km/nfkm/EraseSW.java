/*
 * Erases the security world in two stages: each module that GetInfo finds now gets an EraseWorld
 * command, then every file in the world database directory is deleted, and the directory's path is
 * returned.
 */
package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.NFKM_ModuleInfo;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_Cmd_Args_EraseWorld;
import com.solrilor.nfast.marshall.M_Command;

import java.io.File;

/**
 * Erases the security world: from every module, then its world database (every file of it).
 */
public class EraseSW {
	private CmdCallBack cb = null;

	public EraseSW(CmdCallBack cb) {
		this.cb = cb;
	}

	/**
	 * Returns the world database directory that was emptied.
	 */
	public String go() throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"go");
		try {
			NFConnection conn = new NFConnection();
			NFKM_ModuleInfo[] mods = new GetInfo(cb).getWorldInfo(null).modules;
			// A failing EraseWorld throws out of this loop, so later modules and the database
			// files are left untouched.
			for (int i=0; i<mods.length; i++) {
				M_Cmd_Args_EraseWorld args = new M_Cmd_Args_EraseWorld();
				args.module = mods[i].module;
				GetInfo.transact(conn,new M_Command(141L,0,args)); // EraseWorld
			}
			File[] files = GetInfo.worldDir().listFiles();
			// The delete results are ignored, and listFiles gives null for a missing directory,
			// which is treated as empty.
			for (int i=0; files!=null && i<files.length; i++) {
				files[i].delete();
			}
			String ret = GetInfo.worldDir().getPath();
			SecurityWorld.getDebug().debugFuncEnd(f,this,ret);
			return ret;
		} catch (NFException e) {
			SecurityWorld.getDebug().debugFuncException(f,e);
			throw e;
		}
	}
}
