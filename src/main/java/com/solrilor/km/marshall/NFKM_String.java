/* A printable-ASCII string member of the key-management records. */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Wraps one Java string whose wire form is a presence word then the string, so a null s
 * round-trips as null. NFKM_UTF8String reuses this form unchanged.
 */
public class NFKM_String implements Marshallable {

  public String s;

  public NFKM_String() {
  }

  /**
   * Stores the string as given, and no check on its characters is made here.
   */
  public NFKM_String(String s) {
    this.s = s;
  }

  public NFKM_String(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    s = NFKM_Wire.str(u);
  }

  public void marshall(MarshallContext u) throws MarshallTypeError {
    NFKM_Wire.str(u, s);
  }

  public void printout(PrintoutContext p) {
    // A null s prints as "= null", since string concatenation renders null that way.
    p.println("= " + s);
  }

  public boolean equals(Object o) { return MarshallContext.equals(this, o); }
  public int hashCode() { return MarshallContext.hashCode(this); }
  public Object clone() { return MarshallContext.clone(this); }
}
