/* Identifies a soft card by its 20-byte hash; equal when the bytes are equal. */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Wraps the identifying bytes of a soft card, read and written through NFKM_Wire.bytes as a
 * presence word then the bytes, so a null array round-trips as null. Its layout is the same as
 * NFKM_CardSetIdent, so the two cannot be told apart on the wire.
 */
public class NFKM_SoftCardIdent implements Marshallable {

  public byte[] value;

  public NFKM_SoftCardIdent() {
  }

  public NFKM_SoftCardIdent(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    value = NFKM_Wire.bytes(u);
  }

  public void marshall(MarshallContext u) throws MarshallTypeError {
    NFKM_Wire.bytes(u, value);
  }

  public void printout(PrintoutContext p) {
    // Prints hex through NFKM_Wire.text, and a null array prints as "= null".
    p.println("= " + NFKM_Wire.text(value));
  }

  public boolean equals(Object o) { return MarshallContext.equals(this, o); }
  public int hashCode() { return MarshallContext.hashCode(this); }
  public Object clone() { return MarshallContext.clone(this); }
}
