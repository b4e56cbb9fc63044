/*
 * Wraps the ModuleInfo flag word as a one-word Marshallable whose only legal bit is f_ShareTarget
 * at 0x10000, in the upper half of the word. check guards numeric and stream construction, so a
 * checked value is 0 or 0x10000. The no-argument constructor leaves value at 0.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
   ModuleInfo flags
 **/
public class NFKM_ModuleInfo_flags implements Marshallable {

  public static final int f_ShareTarget = 0x10000;
  public static final long FLAGS = 	0x10000;
  public static final long RESERVED = 	0xFFFF0000L;
  public static final long PRESENT = 0x00;

  /**
   * Any negative value or any bit other than 0x10000 throws MarshallTypeError; every low-half bit
   * is rejected, so 0x10001 fails.
   */
  private static void check(long value)
    throws MarshallTypeError
  {
    if (value < 0
        || (( value & (~FLAGS) ) != 0)) {
      throw new MarshallTypeError( "NFKM_ModuleInfo_flags contains unrecognized flags" );
    }
  }

  public NFKM_ModuleInfo_flags (long value) throws MarshallTypeError {
    check(value);
    this.value = value;
  }

  public NFKM_ModuleInfo_flags () {
  }

  /**
   * The word from the stream is checked before it is stored, so one carrying any other bit aborts
   * decoding.
   */
  public NFKM_ModuleInfo_flags (UnmarshallContext ctx)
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
   * 0x10000 fits in an int, so the cast keeps it and it returns "ShareTarget"; 0 returns "???".
   */
  public static String toString(long code) {
    switch((int)code) {
    case f_ShareTarget: return "ShareTarget";
    default: return "???";
    }
  }

  /**
   * Exact, case-sensitive lookup; any other name returns -1.
   */
  public static int toInt(String name) {
    if (name.compareTo("ShareTarget") == 0) return f_ShareTarget;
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
   * Always throws NullPointerException, so a null ModuleInfo flag word cannot be marshalled.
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
