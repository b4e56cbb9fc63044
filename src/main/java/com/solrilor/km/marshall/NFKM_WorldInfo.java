/* The security world's own record: its flags, quorum, key hashes and modules. */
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
 * Holds the world's own record and converts it between wire form and printout. Fields travel in
 * one fixed order: flags through NFKM_WorldInfo_flags, the bare kmtype and suite words, an
 * optional creation time, the optional acs_k and acs_n words, three optional hashes, then the
 * module and existing-object arrays. The reading constructor, marshall and printout must keep that
 * order, because the wire form has no field names.
 */
public class NFKM_WorldInfo implements Marshallable {

  public long flags;
  public long kmtype;
  public long suite;
  public NFKM_Time createtime;
  public M_Word acs_k;
  public M_Word acs_n;
  public M_Hash hknso;
  public M_Hash hkm;
  public M_Hash hkfips;
  public NFKM_ModuleInfo[] modules;
  public NFKM_ExistingObject[] existingobjects;

  public NFKM_WorldInfo() {
  }

  public NFKM_WorldInfo(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    int len;
    flags = new NFKM_WorldInfo_flags(u).value;
    kmtype = u.pullWord();
    suite = u.pullWord();
    // A present createtime carries two presence words: the outer one is read here and the inner
    // one inside NFKM_Time. So a time with a null Date stays distinct from no time at all.
    createtime = NFKM_Wire.has(u) ? new NFKM_Time(u) : null;
    acs_k = NFKM_Wire.word(u);
    acs_n = NFKM_Wire.word(u);
    // Each hash has an outer and an inner presence word, so three absent hashes are three 0 words.
    hknso = NFKM_Wire.hash(u);
    hkm = NFKM_Wire.hash(u);
    hkfips = NFKM_Wire.hash(u);
    len = NFKM_Wire.len(u);
    modules = len < 0 ? null : new NFKM_ModuleInfo[len];
    for (int i = 0; i < len; i++) modules[i] = NFKM_Wire.has(u) ? new NFKM_ModuleInfo(u) : null;
    // The len variable is reused for the second array. Each array's length is read just before its
    // elements, since the two arrays sit back to back.
    len = NFKM_Wire.len(u);
    existingobjects = len < 0 ? null : new NFKM_ExistingObject[len];
    for (int i = 0; i < len; i++) existingobjects[i] = NFKM_Wire.has(u) ? new NFKM_ExistingObject(u) : null;
  }

  public void marshall(MarshallContext u) throws MarshallTypeError {
    new NFKM_WorldInfo_flags(flags).marshall(u);
    u.stuffWord(kmtype);
    u.stuffWord(suite);
    NFKM_Wire.m(u, createtime);
    NFKM_Wire.word(u, acs_k);
    NFKM_Wire.word(u, acs_n);
    NFKM_Wire.hash(u, hknso);
    NFKM_Wire.hash(u, hkm);
    NFKM_Wire.hash(u, hkfips);
    NFKM_Wire.arr(u, modules);
    NFKM_Wire.arr(u, existingobjects);
  }

  public void printout(PrintoutContext p) {
    NFKM_Wire.line(p, ".flags", NFKM_Wire.flags(flags));
    NFKM_Wire.line(p, ".kmtype", Long.valueOf(kmtype));
    NFKM_Wire.line(p, ".suite", Long.valueOf(suite));
    NFKM_Wire.sub(p, ".createtime", createtime);
    NFKM_Wire.line(p, ".acs_k", acs_k);
    NFKM_Wire.line(p, ".acs_n", acs_n);
    NFKM_Wire.line(p, ".hknso", hknso);
    NFKM_Wire.line(p, ".hkm", hkm);
    NFKM_Wire.line(p, ".hkfips", hkfips);
    NFKM_Wire.arr(p, ".modules", modules);
    NFKM_Wire.arr(p, ".existingobjects", existingobjects);
  }

  public boolean equals(Object o) { return MarshallContext.equals(this, o); }
  public int hashCode() { return MarshallContext.hashCode(this); }
  public Object clone() { return MarshallContext.clone(this); }
}
