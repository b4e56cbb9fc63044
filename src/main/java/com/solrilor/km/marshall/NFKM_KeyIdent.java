/* Names a key in the world by application name and identifier. */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Carries two optional strings in the fixed order appname then ident, each behind a presence word,
 * and prints them as indented sub-entries.
 */
public class NFKM_KeyIdent implements Marshallable {

  public NFKM_String appname;
  public NFKM_String ident;

  public NFKM_KeyIdent() {
  }

  public NFKM_KeyIdent(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    appname = NFKM_Wire.has(u) ? new NFKM_String(u) : null;
    ident = NFKM_Wire.has(u) ? new NFKM_String(u) : null;
  }

  public void marshall(MarshallContext u) throws MarshallTypeError {
    // A present member whose text is "k" is written as 1, 1, then the string. A present
    // NFKM_String whose s is null is written as 1, 0, and a null member is a lone 0.
    NFKM_Wire.m(u, appname);
    NFKM_Wire.m(u, ident);
  }

  public void printout(PrintoutContext p) {
    NFKM_Wire.sub(p, ".appname", appname);
    NFKM_Wire.sub(p, ".ident", ident);
  }

  public boolean equals(Object o) { return MarshallContext.equals(this, o); }
  public int hashCode() { return MarshallContext.hashCode(this); }
  public Object clone() { return MarshallContext.clone(this); }
}
