/* One typed entry of a key's record (see Key.NFKM_APPENTRY_*). */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Carries one entry of a key record as a plain type word followed by an optional byte block. The
 * reading constructor must consume the fields in exactly the order that marshall writes them.
 */
public class M_KeyMgmtFileEntry implements Marshallable {

  public long type;
  public M_ByteBlock data;

  public M_KeyMgmtFileEntry() {
  }

  public M_KeyMgmtFileEntry(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    type = u.pullWord();
    // A present block costs two presence words, one for the block and one for its bytes. That
    // keeps null data distinct from a block that holds null bytes.
    data = NFKM_Wire.block(u);
  }

  public void marshall(MarshallContext u) throws MarshallTypeError {
    u.stuffWord(type);
    NFKM_Wire.block(u, data);
  }

  public void printout(PrintoutContext p) {
    NFKM_Wire.line(p, ".type", Long.valueOf(type));
    NFKM_Wire.line(p, ".data", data);
  }

  public boolean equals(Object o) { return MarshallContext.equals(this, o); }
  public int hashCode() { return MarshallContext.hashCode(this); }
  public Object clone() { return MarshallContext.clone(this); }
}
