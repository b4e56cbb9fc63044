/*
 * Wraps a cardset flag word as a Marshallable that travels as one word, allowing any combination
 * of the five single-bit f_ constants. Numeric construction and unmarshalling both run check, so
 * value never holds bits outside FLAGS. The no-argument constructor leaves value at 0, meaning no
 * flags. toString and toInt map between single flags and their names.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
   Cardset flags
 **/
public class NFKM_CardSet_flags implements Marshallable {

  public static final int f_Persistent = 0x01;
  public static final int f_NotPersistent = 0x02;
  public static final int f_PINRecoveryRequired = 0x04;
  public static final int f_PINRecoveryForbidden = 0x08;
  public static final int f_RemoteEnabled = 0x10;
  /**
   * FLAGS is the OR of the five flag bits 0x01 through 0x10 and equals the mask check applies.
   */
  public static final long FLAGS = 	0x1F;
  public static final long RESERVED = 	0xFFFFFFFFL;
  public static final long PRESENT = 0x00;

  /**
   * Any negative value or any bit outside 0x1F throws MarshallTypeError; for example 0x11
   * (Persistent with RemoteEnabled) passes, while 0x21 fails on bit 0x20.
   */
  private static void check(long value)
    throws MarshallTypeError
  {
    if (value < 0
        || (( value & (~FLAGS) ) != 0)) {
      throw new MarshallTypeError( "NFKM_CardSet_flags contains unrecognized flags" );
    }
  }

  public NFKM_CardSet_flags (long value) throws MarshallTypeError {
    check(value);
    this.value = value;
  }

  public NFKM_CardSet_flags () {
  }

  /**
   * Reads one word and validates it before storing, so a stream carrying an unknown bit fails
   * decoding here.
   */
  public NFKM_CardSet_flags (UnmarshallContext ctx)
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
   * Names only single flags: a combined word such as 0x03 matches no case and yields "???", as
   * does 0.
   */
  public static String toString(long code) {
    switch((int)code) {
    case f_Persistent: return "Persistent";
    case f_NotPersistent: return "NotPersistent";
    case f_PINRecoveryRequired: return "PINRecoveryRequired";
    case f_PINRecoveryForbidden: return "PINRecoveryForbidden";
    case f_RemoteEnabled: return "RemoteEnabled";
    default: return "???";
    }
  }

  /**
   * Exact, case-sensitive match against the five flag names; anything else returns -1.
   */
  public static int toInt(String name) {
    if (name.compareTo("Persistent") == 0) return f_Persistent;
    if (name.compareTo("NotPersistent") == 0) return f_NotPersistent;
    if (name.compareTo("PINRecoveryRequired") == 0) return f_PINRecoveryRequired;
    if (name.compareTo("PINRecoveryForbidden") == 0) return f_PINRecoveryForbidden;
    if (name.compareTo("RemoteEnabled") == 0) return f_RemoteEnabled;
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
   * Always throws NullPointerException, so a null cardset flag word cannot be marshalled.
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
