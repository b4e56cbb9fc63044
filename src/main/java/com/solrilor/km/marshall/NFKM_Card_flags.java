/*
 * Wraps a card flag word as a single-word Marshallable whose only legal bit is f_RecoverablePIN.
 * After either checked constructor, value is therefore 0 or 1. The long and stream constructors
 * validate through check, while the no-argument one leaves 0, meaning the flag is clear.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
   Card flags
 **/
public class NFKM_Card_flags implements Marshallable {

  public static final int f_RecoverablePIN = 0x01;
  public static final long FLAGS = 	0x01;
  public static final long RESERVED = 	0xFFFFFFFFL;
  public static final long PRESENT = 0x00;

  /**
   * Throws MarshallTypeError for negatives or any bit other than bit 0, so 1 passes and 2 fails.
   */
  private static void check(long value)
    throws MarshallTypeError
  {
    if (value < 0
        || (( value & (~FLAGS) ) != 0)) {
      throw new MarshallTypeError( "NFKM_Card_flags contains unrecognized flags" );
    }
  }

  public NFKM_Card_flags (long value) throws MarshallTypeError {
    check(value);
    this.value = value;
  }

  public NFKM_Card_flags () {
  }

  /**
   * The word is validated before it is stored, so a stream value such as 3 aborts decoding with
   * MarshallTypeError.
   */
  public NFKM_Card_flags (UnmarshallContext ctx)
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
   * Only 1 has a name; 0, the empty flag word, yields "???".
   */
  public static String toString(long code) {
    switch((int)code) {
    case f_RecoverablePIN: return "RecoverablePIN";
    default: return "???";
    }
  }

  /**
   * Returns -1 for anything but the exact, case-sensitive name.
   */
  public static int toInt(String name) {
    if (name.compareTo("RecoverablePIN") == 0) return f_RecoverablePIN;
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
   * Always throws NullPointerException; there is no encoding for a null card flag word.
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
