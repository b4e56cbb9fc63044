/*
 * Wraps the InitWorldParams flag word: fifteen single-bit options in bits 0 through 14, marshalled
 * as one word. Both the long constructor and the stream constructor validate with check before
 * storing, so value only carries bits within FLAGS. The no-argument constructor leaves it at 0,
 * with every option clear. toString and toInt translate one flag at a time between its bit and its
 * name and never split or build combined words.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
   InitWorldParams flags
 **/
public class NFKM_InitWorldParams_f implements Marshallable {

  /**
   * Each constant is a distinct power of two, so options combine with bitwise OR and are tested
   * with AND against value.
   */
  public static final int f_StrictFIPS140 = 0x01;
  public static final int f_Recovery = 0x02;
  public static final int f_TokParams = 0x04;
  public static final int f_PINRecovery = 0x08;
  public static final int f_RTC = 0x10;
  public static final int f_NVRAM = 0x20;
  public static final int f_SEEDebug = 0x40;
  public static final int f_SEEDebugForAll = 0x80;
  public static final int f_Defaults = 0x100;
  public static final int f_FTO = 0x200;
  public static final int f_SetKMType = 0x400;
  public static final int f_NSOTimeOut = 0x800;
  public static final int f_PpMin = 0x1000;
  public static final int f_CipherSuite = 0x2000;
  public static final int f_InvertUseStrongPrimes = 0x4000;
  /**
   * FLAGS is 2^15 - 1, the OR of all fifteen bits, and matches the mask in check.
   */
  public static final long FLAGS = 	0x7FFF;
  public static final long PRESENT = 0x00;

  /**
   * A negative value or any bit at 0x8000 or above throws MarshallTypeError; 0x2001 (CipherSuite
   * with StrictFIPS140) passes, while 0x8000 fails.
   */
  private static void check(long value)
    throws MarshallTypeError
  {
    if (value < 0
        || (( value & (~FLAGS) ) != 0)) {
      throw new MarshallTypeError( "NFKM_InitWorldParams_f contains unrecognized flags" );
    }
  }

  public NFKM_InitWorldParams_f (long value) throws MarshallTypeError {
    check(value);
    this.value = value;
  }

  public NFKM_InitWorldParams_f () {
  }

  /**
   * Reads the word, then checks it, so a stream carrying an unknown option fails here with
   * MarshallTypeError.
   */
  public NFKM_InitWorldParams_f (UnmarshallContext ctx)
    throws UnmarshallNoDataLeft, MarshallTypeError
  {
    long value = ctx.pullWord();
    check(value);
    this.value = value;
  }

  public void marshall(MarshallContext ctx)
    throws MarshallTypeError
  {
    ctx.stuffWord(value);
  }

  public void printout(PrintoutContext ctx) {
    ctx.println( toString() );
  }

  /**
   * The int cast keeps every word check accepts, since those fit in 15 bits; a combined word such
   * as 0x0003 matches no case and returns "???".
   */
  public static String toString(long code) {
    switch((int)code) {
    case f_StrictFIPS140: return "StrictFIPS140";
    case f_Recovery: return "Recovery";
    case f_TokParams: return "TokParams";
    case f_PINRecovery: return "PINRecovery";
    case f_RTC: return "RTC";
    case f_NVRAM: return "NVRAM";
    case f_SEEDebug: return "SEEDebug";
    case f_SEEDebugForAll: return "SEEDebugForAll";
    case f_Defaults: return "Defaults";
    case f_FTO: return "FTO";
    case f_SetKMType: return "SetKMType";
    case f_NSOTimeOut: return "NSOTimeOut";
    case f_PpMin: return "PpMin";
    case f_CipherSuite: return "CipherSuite";
    case f_InvertUseStrongPrimes: return "InvertUseStrongPrimes";
    default: return "???";
    }
  }

  /**
   * Exact, case-sensitive lookup: unknown names return -1, and a null name throws
   * NullPointerException at the first compareTo.
   */
  public static int toInt(String name) {
    if (name.compareTo("StrictFIPS140") == 0) return f_StrictFIPS140;
    if (name.compareTo("Recovery") == 0) return f_Recovery;
    if (name.compareTo("TokParams") == 0) return f_TokParams;
    if (name.compareTo("PINRecovery") == 0) return f_PINRecovery;
    if (name.compareTo("RTC") == 0) return f_RTC;
    if (name.compareTo("NVRAM") == 0) return f_NVRAM;
    if (name.compareTo("SEEDebug") == 0) return f_SEEDebug;
    if (name.compareTo("SEEDebugForAll") == 0) return f_SEEDebugForAll;
    if (name.compareTo("Defaults") == 0) return f_Defaults;
    if (name.compareTo("FTO") == 0) return f_FTO;
    if (name.compareTo("SetKMType") == 0) return f_SetKMType;
    if (name.compareTo("NSOTimeOut") == 0) return f_NSOTimeOut;
    if (name.compareTo("PpMin") == 0) return f_PpMin;
    if (name.compareTo("CipherSuite") == 0) return f_CipherSuite;
    if (name.compareTo("InvertUseStrongPrimes") == 0) return f_InvertUseStrongPrimes;
    return -1;
  }

  public boolean equals(Object o) {
    return MarshallContext.equals(this,o);
  }

  public int hashCode() {
    return MarshallContext.hashCode(this);
  }

  public Object clone() {
    return MarshallContext.clone(this);
  }

  /**
   * Always throws NullPointerException, so a null flag word has no encoding.
   */
  public static void marshallNull(MarshallContext ctx)
    throws MarshallTypeError
  {
    throw new NullPointerException();
  }

  public static void printoutNull(PrintoutContext ctx) {
    throw new NullPointerException();
  }

  long value;
}
