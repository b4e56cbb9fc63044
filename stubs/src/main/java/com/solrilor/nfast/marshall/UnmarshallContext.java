/* Stand-in for the HSM maker's client library: marshalling reader (the form MarshallContext writes), written from its callers. */
package com.solrilor.nfast.marshall;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class UnmarshallContext {
	private final byte[] data;
	private int pos;

	public UnmarshallContext(byte[] data) {
		this.data = data;
	}

	public long pullWord() throws UnmarshallNoDataLeft, MarshallTypeError {
		need(8);
		long w = 0;
		for (int i = 0; i < 8; i++)
			w = (w << 8) | (data[pos++] & 0xff);
		return w;
	}

	public byte[] pullBytes() throws UnmarshallNoDataLeft, MarshallTypeError {
		long n = pullWord();
		if (n < 0 || n > Integer.MAX_VALUE)
			throw new MarshallTypeError("bad byte block length " + n);
		need((int) n);
		pos += (int) n;
		return Arrays.copyOfRange(data, pos - (int) n, pos);
	}

	public String pullString() throws UnmarshallNoDataLeft, MarshallTypeError {
		return new String(pullBytes(), StandardCharsets.UTF_8);
	}

	private void need(int n) throws UnmarshallNoDataLeft {
		if (data.length - pos < n)
			throw new UnmarshallNoDataLeft("need " + n + " bytes, " + (data.length - pos) + " left");
	}
}
