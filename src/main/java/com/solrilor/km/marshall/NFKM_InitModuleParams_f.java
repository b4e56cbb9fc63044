/*
 * Holds the InitModuleParams flag word as a Marshallable that is written and read as one word,
 * with f_ShareTarget as the only legal bit. check guards both numeric and stream construction, so
 * a checked value is 0 or 1. The no-argument constructor leaves value at 0, with the flag clear.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
   InitModuleParams flags
 **/
public class NFKM_InitModuleParams_f implements Marshallable {

  public static final int f_ShareTarget = 0x01;
  public static final long FLAGS = 	0x01;
  public static final long PRESENT = 0x00;

  /**
   * Rejects negatives and any bit other than 0x01 with MarshallTypeError, so 0x02 throws.
   */
  private static void check(long value)
    throws MarshallTypeError
  {
    if (value < 0
        || (( value & (~FLAGS) ) != 0)) {
      throw new MarshallTypeError( "NFKM_InitModuleParams_f contains unrecognized flags" );
    }
  }

  public NFKM_InitModuleParams_f (long value) throws MarshallTypeError {
    check(value);
    this.value = value;
  }

  public NFKM_InitModuleParams_f () {
  }

  /**
   * Validation happens before assignment, so a word that fails check makes the constructor throw
   * and no instance is produced.
   */
  public NFKM_InitModuleParams_f (UnmarshallContext ctx)
    throws UnmarshallNoDataLeft, MarshallTypeError
  {
    long value = ctx.pullWord();
    check(value);
    this.value = value;
  }

  /**
   * Writes value exactly as stored, mirroring the pullWord read in the stream constructor, so a
   * round trip keeps the word.
   */
  public void marshall(MarshallContext ctx)
    throws MarshallTypeError
  {
    ctx.stuffWord(value);
  }

  public void printout(PrintoutContext ctx) {
    ctx.println( toString() );
  }

  /**
   * Gives "???" for 0, since no flag is set and no case matches.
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
   * Always throws NullPointerException, so a null flag word cannot be marshalled.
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
