/* State of one module slot and the card (if any) in it. */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Describes one slot: a bare slot state word, the flags through NFKM_SlotInfo_flags, an optional
 * card set ident, an optional ic word and a bare share number. These are read, written and printed
 * in that order.
 */
public class NFKM_SlotInfo implements Marshallable {

  public long slotstate;
  public long flags;
  public NFKM_CardSetIdent cardset;
  public M_Word ic;
  public long shareno;

  public NFKM_SlotInfo() {
  }

  public NFKM_SlotInfo(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    slotstate = u.pullWord();
    flags = new NFKM_SlotInfo_flags(u).value;
    // A present cardset carries a second presence word for its bytes. So an ident whose value is
    // null reads back as an object, not as null.
    cardset = NFKM_Wire.has(u) ? new NFKM_CardSetIdent(u) : null;
    ic = NFKM_Wire.word(u);
    // The shareno word is bare, with no presence word, so on the wire it must follow ic directly.
    shareno = u.pullWord();
  }

  public void marshall(MarshallContext u) throws MarshallTypeError {
    u.stuffWord(slotstate);
    new NFKM_SlotInfo_flags(flags).marshall(u);
    NFKM_Wire.m(u, cardset);
    NFKM_Wire.word(u, ic);
    u.stuffWord(shareno);
  }

  public void printout(PrintoutContext p) {
    NFKM_Wire.line(p, ".slotstate", Long.valueOf(slotstate));
    NFKM_Wire.line(p, ".flags", NFKM_Wire.flags(flags));
    NFKM_Wire.sub(p, ".cardset", cardset);
    NFKM_Wire.line(p, ".ic", ic);
    NFKM_Wire.line(p, ".shareno", Long.valueOf(shareno));
  }

  public boolean equals(Object o) { return MarshallContext.equals(this, o); }
  public int hashCode() { return MarshallContext.hashCode(this); }
  public Object clone() { return MarshallContext.clone(this); }
}
