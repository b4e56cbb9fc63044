package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;

import java.util.Vector;

/**
 * Lists the key-generation (or key-import) applications of the security world.
 */
public class GenKeyApps {
	/**
	 * Each application: its name, its description, and whether it imports keys as well.
	 */
	private static final String[][] APPS = {
		{ "simple", "Simple application keys", "import" },
		{ "jcecsp", "Java provider keys", "import" },
		{ "seeinteg", "SEE integrity keys", "" },
	};

	private SecurityWorld sw = null;

	public GenKeyApps(SecurityWorld sw, CmdCallBack cb) {
		this.sw = sw;
	}

	public AppKeyGenerator[] go(boolean importing) throws NFException {
		int f=SecurityWorld.getDebug().debugFunc(this,"go",new Boolean(importing));
		Vector ret = new Vector();
		for (int i=0; i<APPS.length; i++) {
			if (!importing || APPS[i][2].length() > 0) {
				ret.add(new App(APPS[i][0]));
			}
		}
		SecurityWorld.getDebug().debugFuncEnd(f,this,ret);
		return (AppKeyGenerator[])ret.toArray(new AppKeyGenerator[0]);
	}
	/**
	 * Only the applications usable on the module with this number: every one on a module of the
	 * world, none elsewhere.
	 */
	public AppKeyGenerator[] go(boolean importing, int module) throws NFException {
		if (sw.getModule(module) == null) {
			return new AppKeyGenerator[0];
		}
		return go(importing);
	}

	/**
	 * The description of the application with this name, or null.
	 */
	static String description(String appname) {
		for (int i=0; i<APPS.length; i++) {
			if (APPS[i][0].equals(appname)) {
				return APPS[i][1];
			}
		}
		return null;
	}

	private static class App implements AppKeyGenerator {
		private String name;

		App(String name) {
			this.name = name;
		}
		public String getAppName() {
			return name;
		}
	}
}
