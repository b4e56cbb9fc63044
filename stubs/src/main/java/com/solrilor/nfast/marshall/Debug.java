/* Stand-in for the HSM maker's client library: call trace, written from its callers. Level 0 is quiet; from level 2 calls and returns are traced. */
package com.solrilor.nfast.marshall;

import java.util.HashMap;
import java.util.Map;

import com.solrilor.jutils.HexFunctions;

public class Debug {
	private final PrintoutContext out;
	private final int level;
	private final Map<Integer, String> names = new HashMap<Integer, String>();
	private int handles;
	private String indent = "";

	public Debug() {
		this(null, 0);
	}

	public Debug(PrintoutContext out, int level) {
		this.out = out;
		this.level = level;
	}

	public synchronized int debugFunc(Object caller, String name, Object... args) {
		int h = ++handles;
		if (level >= 2 && out != null) {
			String n = (caller instanceof Class ? ((Class<?>) caller).getSimpleName()
				: caller == null ? "?" : caller.getClass().getSimpleName()) + "." + name;
			names.put(Integer.valueOf(h), n);
			StringBuilder b = new StringBuilder();
			for (int i = 0; args != null && i < args.length; i++)
				b.append(i == 0 ? "" : ", ").append(text(args[i]));
			out.println(indent + "-> " + n + "(" + b + ")");
			indent += "  ";
		}
		return h;
	}

	public void debugFuncEnd(int handle, Object caller) {
		end(handle, null, null);
	}

	public void debugFuncEnd(int handle, Object caller, Object result) {
		end(handle, " = ", result);
	}

	public void debugFuncException(int handle, Throwable t) {
		end(handle, " threw ", t);
	}

	public synchronized void reportDebugMessage(int msgLevel, String msg) {
		if (msgLevel <= level && out != null)
			out.println(indent + msg);
	}

	private synchronized void end(int handle, String how, Object value) {
		String n = names.remove(Integer.valueOf(handle));
		if (n != null) {
			if (indent.length() >= 2)
				indent = indent.substring(2);
			out.println(indent + "<- " + n + (how == null ? "" : how + text(value)));
		}
	}

	// toString of a half-built object may fail; the trace must not.
	private static String text(Object o) {
		try {
			return o instanceof byte[] ? HexFunctions.byte2hex((byte[]) o) : String.valueOf(o);
		} catch (RuntimeException e) {
			return o.getClass().getSimpleName() + "(" + e + ")";
		}
	}
}
