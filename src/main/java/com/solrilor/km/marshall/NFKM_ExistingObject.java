/* An object already loaded on a module: the key ID holding the object with this hash. */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Records which key ID on which module holds the object with a given hash. It does so as three
 * optional members that are read and written in the order module, hash, id.
 */
public class NFKM_ExistingObject implements Marshallable {

  public M_ModuleID module;
  public M_Hash hash;
  public M_KeyID id;

  public NFKM_ExistingObject() {
  }

  public NFKM_ExistingObject(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    // The module and key ID are not marshalled as nested objects, so each is a presence word
    // followed by its raw value word. Any nonzero presence word counts as present.
    module = NFKM_Wire.has(u) ? new M_ModuleID(u.pullWord()) : null;
    // When present, the hash has two presence words: one for the M_Hash and one for its bytes.
    hash = NFKM_Wire.hash(u);
    id = NFKM_Wire.has(u) ? new M_KeyID(u.pullWord()) : null;
  }

  public void marshall(MarshallContext u) throws MarshallTypeError {
    if (NFKM_Wire.put(u, module)) u.stuffWord(module.value);
    NFKM_Wire.hash(u, hash);
    if (NFKM_Wire.put(u, id)) u.stuffWord(id.value);
  }

  public void printout(PrintoutContext p) {
    NFKM_Wire.line(p, ".module", module);
    NFKM_Wire.line(p, ".hash", hash);
    NFKM_Wire.line(p, ".id", id);
  }

  public boolean equals(Object o) { return MarshallContext.equals(this, o); }
  public int hashCode() { return MarshallContext.hashCode(this); }
  public Object clone() { return MarshallContext.clone(this); }
}
