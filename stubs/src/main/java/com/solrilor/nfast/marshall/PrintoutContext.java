/* Stand-in for the HSM maker's client library: indented printout, written from its callers. */
package com.solrilor.nfast.marshall;

import java.io.PrintStream;

public class PrintoutContext {
	private final PrintStream out;
	private String indent = "";

	public PrintoutContext(PrintStream out) {
		this.out = out;
	}

	public void println(String s) {
		out.println(indent + s);
	}

	/** Prints the label (if any) and indents what follows under it. */
	public void pushIndent(String label) {
		if (label != null && label.length() > 0)
			println(label);
		indent += "  ";
	}

	public void popIndent() {
		if (indent.length() >= 2)
			indent = indent.substring(2);
	}
}
