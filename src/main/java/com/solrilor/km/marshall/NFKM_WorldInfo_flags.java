/*
 * Represents a security world's 32-bit status word, in which fourteen flags occupy bits 16 to 29
 * (FLAGS is 0x3FFF0000). Constructing from a long or from an UnmarshallContext validates the word
 * with check before it is stored. Decoding therefore fails with MarshallTypeError rather than
 * yielding an object with stray bits, and marshall sends the stored word unchanged. The static
 * toString and toInt translate a single flag between its numeric value and its name, while
 * equality, hashing and cloning are handed to MarshallContext.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_WorldInfo_flags implements Marshallable {
	/**
	 * Each flag is one bit, doubling from 0x10000 up to 0x20000000. Each is declared int so it can
	 * label a case in toString's switch.
	 */
	public static final int f_Initialized=(int)(65536L);
	public static final int f_Usable=(int)(131072L);
	public static final int f_Recovery=(int)(262144L);
	public static final int f_ExistingClient=(int)(524288L);
	public static final int f_StrictFIPS140=(int)(1048576L);
	public static final int f_Checked=(int)(2097152L);
	public static final int f_Dead=(int)(4194304L);
	public static final int f_PINRecovery=(int)(8388608L);
	public static final int f_RTC=(int)(16777216L);
	public static final int f_NVRAM=(int)(33554432L);
	public static final int f_SEEDebug=(int)(67108864L);
	public static final int f_SEEDebugForAll=(int)(134217728L);
	public static final int f_ForeignTokenOpen=(int)(268435456L);
	public static final int f_AlwaysUseStrongPrimes=(int)(536870912L);
	public static final long FLAGS=1073676288L;
	public static final long RESERVED=4294901760L;
	public static final long PRESENT=0L;
	long value;
	private static void check(long value) throws MarshallTypeError {
		// Rejects any bit in the low 16 bits or in bits 30 and 31.
		// Example: 0x30000 (Initialized and Usable) passes, while 0x1 fails.
		if (value<0||(value&(~FLAGS))!=0)
	   		throw new MarshallTypeError("NFKM_WorldInfo_flags contains unrecognized flags");
	}
	public NFKM_WorldInfo_flags(long value) throws MarshallTypeError {
		check(value);
		this.value=value;
	}
	/**
	 * With no argument, value stays 0, which check would also accept as no flags set.
	 */
	public NFKM_WorldInfo_flags() { }
	/**
	 * The word is checked before the field is assigned, so an invalid word throws
	 * MarshallTypeError without the field ever holding it.
	 */
	public NFKM_WorldInfo_flags(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
		long val=u.pullWord();
		check(val);
		this.value=val;
	}
	public void marshall(MarshallContext u) throws MarshallTypeError {
		u.stuffWord(this.value);
	}
	public void printout(PrintoutContext p) { p.println(toString()); }
	public static String toString(long flags) {
		// Truncating to int and matching whole values means a word with two flags, such as
		// 0x30000, prints as "???", and so does 0.
		switch((int)(flags)) {
			case f_Initialized: return "Initialized";
			case f_Usable: return "Usable";
			case f_Recovery: return "Recovery";
			case f_ExistingClient: return "ExistingClient";
			case f_StrictFIPS140: return "StrictFIPS140";
			case f_Checked: return "Checked";
			case f_Dead: return "Dead";
			case f_PINRecovery: return "PINRecovery";
			case f_RTC: return "RTC";
			case f_NVRAM: return "NVRAM";
			case f_SEEDebug: return "SEEDebug";
			case f_SEEDebugForAll: return "SEEDebugForAll";
			case f_ForeignTokenOpen: return "ForeignTokenOpen";
			case f_AlwaysUseStrongPrimes: return "AlwaysUseStrongPrimes";
			default: return "???";
		}
	}
	/**
	 * Names are compared exactly, case included, in declaration order. An unrecognised name
	 * returns -1, which has bits outside FLAGS and so is not a valid flag; a null name throws
	 * NullPointerException.
	 */
	public static int toInt(String s) {
		if (s.compareTo("Initialized")==0) return f_Initialized;
		if (s.compareTo("Usable")==0) return f_Usable;
		if (s.compareTo("Recovery")==0) return f_Recovery;
		if (s.compareTo("ExistingClient")==0) return f_ExistingClient;
		if (s.compareTo("StrictFIPS140")==0) return f_StrictFIPS140;
		if (s.compareTo("Checked")==0) return f_Checked;
		if (s.compareTo("Dead")==0) return f_Dead;
		if (s.compareTo("PINRecovery")==0) return f_PINRecovery;
		if (s.compareTo("RTC")==0) return f_RTC;
		if (s.compareTo("NVRAM")==0) return f_NVRAM;
		if (s.compareTo("SEEDebug")==0) return f_SEEDebug;
		if (s.compareTo("SEEDebugForAll")==0) return f_SEEDebugForAll;
		if (s.compareTo("ForeignTokenOpen")==0) return f_ForeignTokenOpen;
		if (s.compareTo("AlwaysUseStrongPrimes")==0) return f_AlwaysUseStrongPrimes;
		return -1;
	}
   	public boolean equals(Object o) { return MarshallContext.equals(this,o); }
   	public int hashCode() { return MarshallContext.hashCode(this); }
   	public Object clone() { return MarshallContext.clone(this); }

	public static void marshallNull(MarshallContext u) throws MarshallTypeError { throw new NullPointerException(); }
	public static void printoutNull(PrintoutContext p) { throw new NullPointerException(); }
}
