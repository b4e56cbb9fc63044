/* An operator card set: its hash, name, quorum k of n, flags and card names. */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Describes an operator card set and moves it between its wire form and an indented printout. The
 * reading constructor, marshall and printout walk the same fields in the same order: the optional
 * ident and name, the plain words k and n, the flags through NFKM_CardSet_flags, then the
 * card-name array.
 */
public class NFKM_CardSet implements Marshallable {

  public NFKM_CardSetIdent hkltu;
  public NFKM_String name;
  public long k;
  public long n;
  public long flags;
  public NFKM_String[] cardnames;

  public NFKM_CardSet() {
  }

  public NFKM_CardSet(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    int len;
    hkltu = NFKM_Wire.has(u) ? new NFKM_CardSetIdent(u) : null;
    name = NFKM_Wire.has(u) ? new NFKM_String(u) : null;
    k = u.pullWord();
    n = u.pullWord();
    flags = new NFKM_CardSet_flags(u).value;
    len = NFKM_Wire.len(u);
    // Any negative length yields null, not only -1. A length of 0 gives an empty array, which
    // marshall writes back as 0 rather than -1.
    cardnames = len < 0 ? null : new NFKM_String[len];
    // Each name carries its own presence word, so a name written as null reads back as a null
    // slot.
    for (int i = 0; i < len; i++) cardnames[i] = NFKM_Wire.has(u) ? new NFKM_String(u) : null;
  }

  public void marshall(MarshallContext u) throws MarshallTypeError {
    NFKM_Wire.m(u, hkltu);
    NFKM_Wire.m(u, name);
    u.stuffWord(k);
    u.stuffWord(n);
    new NFKM_CardSet_flags(flags).marshall(u);
    NFKM_Wire.arr(u, cardnames);
  }

  public void printout(PrintoutContext p) {
    NFKM_Wire.sub(p, ".hkltu", hkltu);
    NFKM_Wire.sub(p, ".name", name);
    NFKM_Wire.line(p, ".k", Long.valueOf(k));
    NFKM_Wire.line(p, ".n", Long.valueOf(n));
    NFKM_Wire.line(p, ".flags", NFKM_Wire.flags(flags));
    NFKM_Wire.arr(p, ".cardnames", cardnames);
  }

  public boolean equals(Object o) { return MarshallContext.equals(this, o); }
  public int hashCode() { return MarshallContext.hashCode(this); }
  public Object clone() { return MarshallContext.clone(this); }
}
