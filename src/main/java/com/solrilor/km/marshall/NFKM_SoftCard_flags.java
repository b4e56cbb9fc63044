/*
 * Holds a 32-bit word of soft card flags whose recognised bits are the low five, 0x1F, named
 * Persistent through RemoteEnabled. Values enter through the long constructor or by unmarshalling,
 * and both paths pass check first. A held value therefore has no bit outside FLAGS unless the
 * package-visible field is set directly. marshall writes the word back as stored, and toString and
 * toInt convert one flag at a time between its number and its name.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_SoftCard_flags implements Marshallable {
	public static final int f_Persistent=(int)(1L);
	public static final int f_NotPersistent=(int)(2L);
	public static final int f_PINRecoveryRequired=(int)(4L);
	public static final int f_PINRecoveryForbidden=(int)(8L);
	public static final int f_RemoteEnabled=(int)(16L);
	public static final long FLAGS=31L;
	public static final long RESERVED=4294967295L;
	public static final long PRESENT=0L;
	long value;
	private static void check(long value) throws MarshallTypeError {
		// A negative value fails outright. Otherwise any bit outside 0x1F fails, including bits
		// above 31: 0x1F passes and 0x20 throws.
		if (value<0||(value&(~FLAGS))!=0)
	   		throw new MarshallTypeError("NFKM_SoftCard_flags contains unrecognized flags");
	}
	public NFKM_SoftCard_flags(long value) throws MarshallTypeError {
		check(value);
		this.value=value;
	}
	public NFKM_SoftCard_flags() { }
	public NFKM_SoftCard_flags(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
		long val=u.pullWord();
		check(val);
		this.value=val;
	}
	public void marshall(MarshallContext u) throws MarshallTypeError {
		u.stuffWord(this.value);
	}
	public void printout(PrintoutContext p) { p.println(toString()); }
	public static String toString(long flags) {
		// The cast keeps only the low 32 bits before matching, and combinations such as 0x3
		// (Persistent and NotPersistent) fall to "???".
		switch((int)(flags)) {
			case f_Persistent: return "Persistent";
			case f_NotPersistent: return "NotPersistent";
			case f_PINRecoveryRequired: return "PINRecoveryRequired";
			case f_PINRecoveryForbidden: return "PINRecoveryForbidden";
			case f_RemoteEnabled: return "RemoteEnabled";
			default: return "???";
		}
	}
	public static int toInt(String s) {
		if (s.compareTo("Persistent")==0) return f_Persistent;
		if (s.compareTo("NotPersistent")==0) return f_NotPersistent;
		if (s.compareTo("PINRecoveryRequired")==0) return f_PINRecoveryRequired;
		if (s.compareTo("PINRecoveryForbidden")==0) return f_PINRecoveryForbidden;
		if (s.compareTo("RemoteEnabled")==0) return f_RemoteEnabled;
		return -1;
	}
   	public boolean equals(Object o) { return MarshallContext.equals(this,o); }
   	public int hashCode() { return MarshallContext.hashCode(this); }
   	public Object clone() { return MarshallContext.clone(this); }

	/**
	 * Both static helpers always throw NullPointerException, so a null of this type can be neither
	 * marshalled nor printed.
	 */
	public static void marshallNull(MarshallContext u) throws MarshallTypeError { throw new NullPointerException(); }
	public static void printoutNull(PrintoutContext p) { throw new NullPointerException(); }
}
