/* A soft card: its hash, name and flags. */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Holds a soft card's optional ident and name and its flags, moving them between wire form and
 * printout in that fixed order. Unlike NFKM_CardSet, it has no quorum words or card-name array.
 */
public class NFKM_SoftCard implements Marshallable {

  public NFKM_SoftCardIdent hkltu;
  public NFKM_String name;
  public long flags;

  public NFKM_SoftCard() {
  }

  public NFKM_SoftCard(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    hkltu = NFKM_Wire.has(u) ? new NFKM_SoftCardIdent(u) : null;
    name = NFKM_Wire.has(u) ? new NFKM_String(u) : null;
    // Only the value of the flags read through NFKM_SoftCard_flags is kept. Marshall wraps the
    // long again before writing, so the wire form of the flags type decides the layout here.
    flags = new NFKM_SoftCard_flags(u).value;
  }

  public void marshall(MarshallContext u) throws MarshallTypeError {
    NFKM_Wire.m(u, hkltu);
    NFKM_Wire.m(u, name);
    new NFKM_SoftCard_flags(flags).marshall(u);
  }

  public void printout(PrintoutContext p) {
    NFKM_Wire.sub(p, ".hkltu", hkltu);
    NFKM_Wire.sub(p, ".name", name);
    NFKM_Wire.line(p, ".flags", NFKM_Wire.flags(flags));
  }

  public boolean equals(Object o) { return MarshallContext.equals(this, o); }
  public int hashCode() { return MarshallContext.hashCode(this); }
  public Object clone() { return MarshallContext.clone(this); }
}
