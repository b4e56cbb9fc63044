/*
 * Wraps one administrator-token code as a Marshallable that is read from and written to a
 * marshalling stream as a single word. The long and stream constructors both run check first, so a
 * stored value always lies in 0 to LIMIT-1. The no-argument constructor skips check and leaves 0,
 * which is NSO. The static toString and toInt convert between codes and their names without
 * needing an instance.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
   Administrator token identifiers
 **/
public class NFKM_AdminToken implements Marshallable {

  public static final int NSO = 0;
  public static final int M = 1;
  public static final int R = 2;
  public static final int P = 3;
  public static final int NV = 4;
  public static final int RTC = 5;
  public static final int FIPS = 6;
  public static final int DSEE = 9;
  public static final int FTO = 10;
  /**
   * LIMIT is one past the highest code and is the exclusive upper bound check uses; codes 7 and 8
   * lie inside that range yet have no constant or name here.
   */
  public static final int LIMIT = 11;

  /**
   * Rejects negatives and anything at or above LIMIT with MarshallTypeError, so 10 passes and 11
   * throws.
   */
  private static void check(long value)
    throws MarshallTypeError
  {
    if (value < 0 || (value >= LIMIT)) {
      throw new MarshallTypeError( "NFKM_AdminToken must be >= 0 and < 11" );
    }
  }

  public NFKM_AdminToken (long value) throws MarshallTypeError {
    check(value);
    // The narrowing cast is lossless only because check ran first: 4294967297 would become 1 when
    // cast, but check rejects it.
    this.value = (int) value;
  }

  public NFKM_AdminToken () {
  }

  /**
   * Reads one word from the stream and validates it, so an out-of-range word stops decoding with
   * MarshallTypeError instead of producing an instance.
   */
  public NFKM_AdminToken (UnmarshallContext ctx)
    throws UnmarshallNoDataLeft, MarshallTypeError
  {
    long value = ctx.pullWord();
    check(value);
    this.value = (int) value;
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
   * Returns "???" for any code without a name, including 7 and 8.
   */
  public static String toString(long code) {
    switch((int)code) {
    case NSO: return "NSO";
    case M: return "M";
    case R: return "R";
    case P: return "P";
    case NV: return "NV";
    case RTC: return "RTC";
    case FIPS: return "FIPS";
    case DSEE: return "DSEE";
    case FTO: return "FTO";
    default: return "???";
    }
  }

  /**
   * Matching is exact and case-sensitive; an unknown name gives -1, which check would reject if it
   * were passed to the constructor.
   */
  public static int toInt(String name) {
    if (name.compareTo("NSO") == 0) return NSO;
    if (name.compareTo("M") == 0) return M;
    if (name.compareTo("R") == 0) return R;
    if (name.compareTo("P") == 0) return P;
    if (name.compareTo("NV") == 0) return NV;
    if (name.compareTo("RTC") == 0) return RTC;
    if (name.compareTo("FIPS") == 0) return FIPS;
    if (name.compareTo("DSEE") == 0) return DSEE;
    if (name.compareTo("FTO") == 0) return FTO;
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
   * A null admin token has no encoding, so this always throws NullPointerException.
   */
  public static void marshallNull(MarshallContext ctx)
    throws MarshallTypeError
  {
    throw new NullPointerException();
  }

  public static void printoutNull(PrintoutContext ctx) {
    throw new NullPointerException();
  }

  int value;
}
