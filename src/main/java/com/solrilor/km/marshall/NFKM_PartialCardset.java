/* A card set whose loading is in progress, found by its tag. */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Pairs an optional tag word with an optional hash, reading and writing them in that order, each
 * behind its own presence word.
 */
public class NFKM_PartialCardset implements Marshallable {

  public M_Word tag;
  public M_Hash h;

  public NFKM_PartialCardset() {
  }

  public NFKM_PartialCardset(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    tag = NFKM_Wire.word(u);
    // A present hash nests a second presence word for its bytes. So a stream of 0 here means no
    // hash, while 1 then 0 means an M_Hash whose value is null.
    h = NFKM_Wire.hash(u);
  }

  public void marshall(MarshallContext u) throws MarshallTypeError {
    NFKM_Wire.word(u, tag);
    NFKM_Wire.hash(u, h);
  }

  public void printout(PrintoutContext p) {
    NFKM_Wire.line(p, ".tag", tag);
    NFKM_Wire.line(p, ".h", h);
  }

  public boolean equals(Object o) { return MarshallContext.equals(this, o); }
  public int hashCode() { return MarshallContext.hashCode(this); }
  public Object clone() { return MarshallContext.clone(this); }
}
