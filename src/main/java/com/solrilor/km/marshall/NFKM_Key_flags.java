/*
 * Wraps a key's flag word: sixteen single-bit options occupying bits 0 through 15, sent and
 * received as one word. The long and stream constructors pass the number through check before
 * storing it, so value never carries a bit above 0x8000. The no-argument constructor leaves value
 * at 0, with no flag set. The static toString and toInt convert one flag at a time between its bit
 * and its name.
 */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
   Key flags
 **/
public class NFKM_Key_flags implements Marshallable {

  /**
   * The bits are independent powers of two, and check only masks, so any combination within FLAGS
   * is accepted, including RecoveryEnabled together with RecoveryDisabled.
   */
  public static final int f_RecoveryEnabled = 0x01;
  public static final int f_RecoveryDisabled = 0x02;
  public static final int f_HasCertificate = 0x04;
  public static final int f_PublicKey = 0x08;
  public static final int f_ProtectionModule = 0x10;
  public static final int f_ProtectionCardSet = 0x20;
  public static final int f_ProtectionNoKey = 0x40;
  public static final int f_SEEAppKey = 0x80;
  public static final int f_TimeLimit = 0x100;
  public static final int f_SEEAppKeyHashAndMech = 0x200;
  public static final int f_PerAuthUseLimit = 0x400;
  public static final int f_NVMemBlob = 0x800;
  public static final int f_NVMemBlobX = 0x1000;
  public static final int f_IKWID = 0x2000;
  public static final int f_ProtectionPassPhrase = 0x4000;
  public static final int f_Current = 0x8000;
  /**
   * FLAGS is the OR of all sixteen bits, 0xFFFF, the same mask check applies.
   */
  public static final long FLAGS = 	0xFFFF;
  public static final long PRESENT = 0x00;

  /**
   * Throws MarshallTypeError for negatives or any bit at 0x10000 or above; 0x8005 (Current,
   * HasCertificate, RecoveryEnabled) passes, while 0x10000 fails.
   */
  private static void check(long value)
    throws MarshallTypeError
  {
    if (value < 0
        || (( value & (~FLAGS) ) != 0)) {
      throw new MarshallTypeError( "NFKM_Key_flags contains unrecognized flags" );
    }
  }

  public NFKM_Key_flags (long value) throws MarshallTypeError {
    check(value);
    this.value = value;
  }

  public NFKM_Key_flags () {
  }

  /**
   * The value read from the stream is validated before it is stored, so an unknown bit ends
   * decoding with MarshallTypeError.
   */
  public NFKM_Key_flags (UnmarshallContext ctx)
    throws UnmarshallNoDataLeft, MarshallTypeError
  {
    long value = ctx.pullWord();
    check(value);
    this.value = value;
  }

  /**
   * Writes the stored word unchanged, matching the single pullWord in the stream constructor, so a
   * round trip yields the same value.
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
   * Only single flags have names: 0x8005 returns "???", as does 0.
   */
  public static String toString(long code) {
    switch((int)code) {
    case f_RecoveryEnabled: return "RecoveryEnabled";
    case f_RecoveryDisabled: return "RecoveryDisabled";
    case f_HasCertificate: return "HasCertificate";
    case f_PublicKey: return "PublicKey";
    case f_ProtectionModule: return "ProtectionModule";
    case f_ProtectionCardSet: return "ProtectionCardSet";
    case f_ProtectionNoKey: return "ProtectionNoKey";
    case f_SEEAppKey: return "SEEAppKey";
    case f_TimeLimit: return "TimeLimit";
    case f_SEEAppKeyHashAndMech: return "SEEAppKeyHashAndMech";
    case f_PerAuthUseLimit: return "PerAuthUseLimit";
    case f_NVMemBlob: return "NVMemBlob";
    case f_NVMemBlobX: return "NVMemBlobX";
    case f_IKWID: return "IKWID";
    case f_ProtectionPassPhrase: return "ProtectionPassPhrase";
    case f_Current: return "Current";
    default: return "???";
    }
  }

  /**
   * Exact, case-sensitive lookup with -1 for unknown names; NVMemBlob and NVMemBlobX are separate
   * names, each matched whole.
   */
  public static int toInt(String name) {
    if (name.compareTo("RecoveryEnabled") == 0) return f_RecoveryEnabled;
    if (name.compareTo("RecoveryDisabled") == 0) return f_RecoveryDisabled;
    if (name.compareTo("HasCertificate") == 0) return f_HasCertificate;
    if (name.compareTo("PublicKey") == 0) return f_PublicKey;
    if (name.compareTo("ProtectionModule") == 0) return f_ProtectionModule;
    if (name.compareTo("ProtectionCardSet") == 0) return f_ProtectionCardSet;
    if (name.compareTo("ProtectionNoKey") == 0) return f_ProtectionNoKey;
    if (name.compareTo("SEEAppKey") == 0) return f_SEEAppKey;
    if (name.compareTo("TimeLimit") == 0) return f_TimeLimit;
    if (name.compareTo("SEEAppKeyHashAndMech") == 0) return f_SEEAppKeyHashAndMech;
    if (name.compareTo("PerAuthUseLimit") == 0) return f_PerAuthUseLimit;
    if (name.compareTo("NVMemBlob") == 0) return f_NVMemBlob;
    if (name.compareTo("NVMemBlobX") == 0) return f_NVMemBlobX;
    if (name.compareTo("IKWID") == 0) return f_IKWID;
    if (name.compareTo("ProtectionPassPhrase") == 0) return f_ProtectionPassPhrase;
    if (name.compareTo("Current") == 0) return f_Current;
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
   * Always throws NullPointerException, so a null key flag word cannot be marshalled.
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
