/* A key's record in the world: names, flags, protection, blobs and entries. */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.MarshallContext;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.Marshallable;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

/**
 * Holds a key's full record and converts it between wire form and printout. The reading
 * constructor, marshall and printout must visit the seventeen fields in one shared order, because
 * the wire form carries no field names and any reordering misreads every later field. Optional
 * members each start with a presence word, flags go through NFKM_Key_flags, and the entries array
 * starts with a length word.
 */
public class NFKM_Key implements Marshallable {

  public long v;
  public long flags;
  public NFKM_String appname;
  public NFKM_String ident;
  public NFKM_String oldident;
  public NFKM_UTF8String name;
  public M_Hash hash;
  public NFKM_CardSetIdent cardset;
  public NFKM_SoftCardIdent softcard;
  public M_ByteBlock privblob;
  public M_ByteBlock privblobrecov;
  public M_ByteBlock pubblob;
  public M_KeyMgmtFileEntry[] entries;
  public M_Word timehigh;
  public M_Word timelow;
  public NFKM_Time gentime;
  public NFKM_String identseeinteg;

  public NFKM_Key() {
  }

  public NFKM_Key(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    int len;
    // The v word is written bare, with no presence word, so the reader takes it unconditionally.
    v = u.pullWord();
    flags = new NFKM_Key_flags(u).value;
    appname = NFKM_Wire.has(u) ? new NFKM_String(u) : null;
    ident = NFKM_Wire.has(u) ? new NFKM_String(u) : null;
    oldident = NFKM_Wire.has(u) ? new NFKM_String(u) : null;
    // The name is read as NFKM_UTF8String, which inherits NFKM_String's wire form. So the class
    // chosen here, not the bytes, decides its type.
    name = NFKM_Wire.has(u) ? new NFKM_UTF8String(u) : null;
    hash = NFKM_Wire.hash(u);
    cardset = NFKM_Wire.has(u) ? new NFKM_CardSetIdent(u) : null;
    softcard = NFKM_Wire.has(u) ? new NFKM_SoftCardIdent(u) : null;
    // Each of the three blobs is an optional block: 0 when absent, otherwise 1, then the presence
    // word and bytes of its value.
    privblob = NFKM_Wire.block(u);
    privblobrecov = NFKM_Wire.block(u);
    pubblob = NFKM_Wire.block(u);
    len = NFKM_Wire.len(u);
    // A negative length leaves entries null. Each present entry is a type word and an optional
    // block.
    entries = len < 0 ? null : new M_KeyMgmtFileEntry[len];
    for (int i = 0; i < len; i++) entries[i] = NFKM_Wire.has(u) ? new M_KeyMgmtFileEntry(u) : null;
    // The time is held as two optional words, and the reading order of high then low must match
    // marshall.
    timehigh = NFKM_Wire.word(u);
    timelow = NFKM_Wire.word(u);
    // A present gentime costs two presence words: one written by NFKM_Wire.m and one written by
    // NFKM_Time for its Date.
    gentime = NFKM_Wire.has(u) ? new NFKM_Time(u) : null;
    identseeinteg = NFKM_Wire.has(u) ? new NFKM_String(u) : null;
  }

  public void marshall(MarshallContext u) throws MarshallTypeError {
    u.stuffWord(v);
    new NFKM_Key_flags(flags).marshall(u);
    NFKM_Wire.m(u, appname);
    NFKM_Wire.m(u, ident);
    NFKM_Wire.m(u, oldident);
    NFKM_Wire.m(u, name);
    NFKM_Wire.hash(u, hash);
    NFKM_Wire.m(u, cardset);
    NFKM_Wire.m(u, softcard);
    NFKM_Wire.block(u, privblob);
    NFKM_Wire.block(u, privblobrecov);
    NFKM_Wire.block(u, pubblob);
    NFKM_Wire.arr(u, entries);
    NFKM_Wire.word(u, timehigh);
    NFKM_Wire.word(u, timelow);
    NFKM_Wire.m(u, gentime);
    NFKM_Wire.m(u, identseeinteg);
  }

  public void printout(PrintoutContext p) {
    NFKM_Wire.line(p, ".v", Long.valueOf(v));
    NFKM_Wire.line(p, ".flags", NFKM_Wire.flags(flags));
    NFKM_Wire.sub(p, ".appname", appname);
    NFKM_Wire.sub(p, ".ident", ident);
    NFKM_Wire.sub(p, ".oldident", oldident);
    NFKM_Wire.sub(p, ".name", name);
    NFKM_Wire.line(p, ".hash", hash);
    NFKM_Wire.sub(p, ".cardset", cardset);
    NFKM_Wire.sub(p, ".softcard", softcard);
    NFKM_Wire.line(p, ".privblob", privblob);
    NFKM_Wire.line(p, ".privblobrecov", privblobrecov);
    NFKM_Wire.line(p, ".pubblob", pubblob);
    NFKM_Wire.arr(p, ".entries", entries);
    NFKM_Wire.line(p, ".timehigh", timehigh);
    NFKM_Wire.line(p, ".timelow", timelow);
    NFKM_Wire.sub(p, ".gentime", gentime);
    NFKM_Wire.sub(p, ".identseeinteg", identseeinteg);
  }

  public boolean equals(Object o) { return MarshallContext.equals(this, o); }
  public int hashCode() { return MarshallContext.hashCode(this); }
  public Object clone() { return MarshallContext.clone(this); }
}
