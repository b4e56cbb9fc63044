/*
 * Wraps a 32-bit flag word for slot information and limits it to two recognised bits, 0x10000 and
 * 0x20000, which together make up FLAGS. Every constructor that takes a value runs check before
 * storing it. marshall writes the stored word back out unchanged. toString and toInt map between
 * single flag values and their names.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_SlotInfo_flags implements Marshallable {
	/**
	 * The flag constants are int so they can serve as case labels in toString's switch on an int.
	 */
	public static final int f_Passphrase=(int)(65536L);
	public static final int f_RemoteEnabled=(int)(131072L);
	public static final long FLAGS=196608L;
	public static final long RESERVED=4294901760L;
	public static final long PRESENT=0L;
	long value;
	private static void check(long value) throws MarshallTypeError {
		// A new flag must be added to FLAGS, toString and toInt together. Example: 0x40000 is rejected.
		if (value<0||(value&(~FLAGS))!=0)
	   		throw new MarshallTypeError("NFKM_SlotInfo_flags contains unrecognized flags");
	}
	public NFKM_SlotInfo_flags(long value) throws MarshallTypeError {
		check(value);
		this.value=value;
	}
	public NFKM_SlotInfo_flags() { }
	public NFKM_SlotInfo_flags(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
		long val=u.pullWord();
		check(val);
		this.value=val;
	}
	public void marshall(MarshallContext u) throws MarshallTypeError {
		u.stuffWord(this.value);
	}
	public void printout(PrintoutContext p) { p.println(toString()); }
	public static String toString(long flags) {
		// Only a value equal to one flag matches, so both bits together (0x30000) or zero give
		// "???".
		switch((int)(flags)) {
			case f_Passphrase: return "Passphrase";
			case f_RemoteEnabled: return "RemoteEnabled";
			default: return "???";
		}
	}
	/**
	 * Matching is exact and case-sensitive. An unknown name gives -1, and a null name throws
	 * NullPointerException.
	 */
	public static int toInt(String s) {
		if (s.compareTo("Passphrase")==0) return f_Passphrase;
		if (s.compareTo("RemoteEnabled")==0) return f_RemoteEnabled;
		return -1;
	}
   	public boolean equals(Object o) { return MarshallContext.equals(this,o); }
   	public int hashCode() { return MarshallContext.hashCode(this); }
   	public Object clone() { return MarshallContext.clone(this); }

	public static void marshallNull(MarshallContext u) throws MarshallTypeError { throw new NullPointerException(); }
	public static void printoutNull(PrintoutContext p) { throw new NullPointerException(); }
}
