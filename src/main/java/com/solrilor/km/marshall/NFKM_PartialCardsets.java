/* All card sets whose loading is in progress. */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Wraps an array of partial card sets. The array is written as a length word, -1 for null,
 * followed by each element behind its own presence word.
 */
public class NFKM_PartialCardsets implements Marshallable {

  public NFKM_PartialCardset[] pcs;

  public NFKM_PartialCardsets() {
  }

  public NFKM_PartialCardsets(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    int len;
    len = NFKM_Wire.len(u);
    // For example, a two-element array whose second slot is null is written as 2, 1, the first
    // set's fields, then 0. Reading it rebuilds the same null slot.
    pcs = len < 0 ? null : new NFKM_PartialCardset[len];
    for (int i = 0; i < len; i++) pcs[i] = NFKM_Wire.has(u) ? new NFKM_PartialCardset(u) : null;
  }

  public void marshall(MarshallContext u) throws MarshallTypeError {
    NFKM_Wire.arr(u, pcs);
  }

  public void printout(PrintoutContext p) {
    NFKM_Wire.arr(p, ".pcs", pcs);
  }

  public boolean equals(Object o) { return MarshallContext.equals(this, o); }
  public int hashCode() { return MarshallContext.hashCode(this); }
  public Object clone() { return MarshallContext.clone(this); }
}
