/* Stand-in for the HSM maker's client library: marshalling writer, written from its callers. Words are 8 bytes big-endian; bytes and strings (UTF-8) are a length word then the bytes. */
package com.solrilor.nfast.marshall;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MarshallContext {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void stuffWord(long w) throws MarshallTypeError {
		for (int i = 56; i >= 0; i -= 8)
			out.write((int) (w >>> i));
	}

	public void stuffBytes(byte[] b) throws MarshallTypeError {
		if (b == null)
			throw new MarshallTypeError("null byte block");
		stuffWord(b.length);
		out.write(b, 0, b.length);
	}

	public void stuffString(String s) throws MarshallTypeError {
		if (s == null)
			throw new MarshallTypeError("null string");
		stuffBytes(s.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}

	/** The marshalled form of m. */
	public static byte[] marshall(Marshallable m) {
		MarshallContext c = new MarshallContext();
		try {
			m.marshall(c);
		} catch (MarshallTypeError e) {
			throw new IllegalStateException("cannot marshall " + m.getClass().getName() + ": " + e.getMessage(), e);
		}
		return c.toByteArray();
	}

	public static boolean equals(Marshallable a, Object b) {
		if (b == null || b.getClass() != a.getClass())
			return false;
		return Arrays.equals(marshall(a), marshall((Marshallable) b));
	}

	public static int hashCode(Marshallable m) {
		return Arrays.hashCode(marshall(m));
	}

	/** Marshalls m and reads it back through its class's public (UnmarshallContext) constructor. */
	public static Object clone(Marshallable m) {
		try {
			return m.getClass().getConstructor(UnmarshallContext.class).newInstance(new UnmarshallContext(marshall(m)));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot clone " + m.getClass().getName() + ": " + e, e);
		}
	}
}
