/* A point in time; written as milliseconds since the epoch. */
package com.solrilor.km.marshall;

import java.util.Date;

import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Wraps an optional Date. A null date is a lone 0 word; otherwise it is 1, then the getTime value,
 * which is read back with new Date of that word.
 */
public class NFKM_Time implements Marshallable {

  public Date d;

  // A new time is stamped now.
  public NFKM_Time() {
    d = new Date();
  }

  public NFKM_Time(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    // Leaves d null when the presence word is 0. So, unlike the no-argument constructor, this
    // constructor never stamps the current time.
    d = NFKM_Wire.has(u) ? new Date(u.pullWord()) : null;
  }

  public void marshall(MarshallContext u) throws MarshallTypeError {
    if (NFKM_Wire.put(u, d)) u.stuffWord(d.getTime());
  }

  public void printout(PrintoutContext p) {
    p.println("= " + d);
  }

  public boolean equals(Object o) { return MarshallContext.equals(this, o); }
  public int hashCode() { return MarshallContext.hashCode(this); }
  public Object clone() { return MarshallContext.clone(this); }
}
