/* One module of the security world as the world records it. */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Holds one module's entry in the world record: an optional module ID, an optional esn string, a
 * bare state word, then the flags through NFKM_ModuleInfo_flags. Reading, writing and printing all
 * use that order.
 */
public class NFKM_ModuleInfo implements Marshallable {

  public M_ModuleID module;
  public NFKM_String esn;
  public long state;
  public long flags;

  public NFKM_ModuleInfo() {
  }

  public NFKM_ModuleInfo(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    // The module ID is a presence word plus its raw value word, since it is not marshalled as a
    // nested object.
    module = NFKM_Wire.has(u) ? new M_ModuleID(u.pullWord()) : null;
    esn = NFKM_Wire.has(u) ? new NFKM_String(u) : null;
    // The state word is written bare, so it is read back unconditionally, even when esn is null.
    state = u.pullWord();
    flags = new NFKM_ModuleInfo_flags(u).value;
  }

  public void marshall(MarshallContext u) throws MarshallTypeError {
    if (NFKM_Wire.put(u, module)) u.stuffWord(module.value);
    NFKM_Wire.m(u, esn);
    u.stuffWord(state);
    new NFKM_ModuleInfo_flags(flags).marshall(u);
  }

  public void printout(PrintoutContext p) {
    NFKM_Wire.line(p, ".module", module);
    NFKM_Wire.sub(p, ".esn", esn);
    NFKM_Wire.line(p, ".state", Long.valueOf(state));
    // Flags print as hex with a 0x prefix, for example 0x5 for a value of 5.
    NFKM_Wire.line(p, ".flags", NFKM_Wire.flags(flags));
  }

  public boolean equals(Object o) { return MarshallContext.equals(this, o); }
  public int hashCode() { return MarshallContext.hashCode(this); }
  public Object clone() { return MarshallContext.clone(this); }
}
