/*
 * Wire and printout helpers shared by the km.marshall data types. Every nullable member is
 * preceded by a presence word (0 = null, 1 = present); an array by its length word (-1 = null).
 * M_* members are written through their value fields (and printed through their toString).
 */
package com.solrilor.km.marshall;

import com.solrilor.jutils.HexFunctions;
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
 * Gives the km.marshall types one encoding for optional members, arrays, byte strings, hashes,
 * blocks and words, plus a matching printout style. Most write helpers have a read twin that
 * consumes the same words in the same order, while m and arr are read back by callers using has
 * and len. Printing pushes an indent named after the member, prints "= value" or the member's own
 * printout, then pops the indent.
 */
final class NFKM_Wire {

  private NFKM_Wire() {
  }

  // Writes the presence word and returns whether the member follows.
  static boolean put(MarshallContext u, Object o) throws MarshallTypeError {
    u.stuffWord(o == null ? 0 : 1);
    return o != null;
  }

  static boolean has(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    // Any nonzero word counts as present, not only the 1 that put writes.
    return u.pullWord() != 0;
  }

  static void m(MarshallContext u, Marshallable m) throws MarshallTypeError {
    if (put(u, m)) m.marshall(u);
  }

  static void arr(MarshallContext u, Marshallable[] a) throws MarshallTypeError {
    // A null array is -1 and an empty one is 0, so the two stay distinct. Each element then gets
    // its own presence word through m.
    u.stuffWord(a == null ? -1 : a.length);
    if (a != null) {
      for (int i = 0; i < a.length; i++) m(u, a[i]);
    }
  }

  // Length word of an array written by arr; -1 means null.
  static int len(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    // The cast keeps the low 32 bits, so a word of 0xFFFFFFFF narrows to -1 and reads as null.
    return (int) u.pullWord();
  }

  static void bytes(MarshallContext u, byte[] b) throws MarshallTypeError {
    if (put(u, b)) u.stuffBytes(b);
  }

  static byte[] bytes(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    return has(u) ? u.pullBytes() : null;
  }

  static void str(MarshallContext u, String s) throws MarshallTypeError {
    if (put(u, s)) u.stuffString(s);
  }

  static String str(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    return has(u) ? u.pullString() : null;
  }

  static void word(MarshallContext u, M_Word w) throws MarshallTypeError {
    if (put(u, w)) u.stuffWord(w.value);
  }

  static M_Word word(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    return has(u) ? new M_Word(u.pullWord()) : null;
  }

  static void hash(MarshallContext u, M_Hash h) throws MarshallTypeError {
    // A present hash writes two presence words, one here and one in bytes for its value, and the
    // reading twin consumes both. A hash whose value is null is written as 1, 0.
    if (put(u, h)) bytes(u, h.value);
  }

  static M_Hash hash(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    if (!has(u)) return null;
    M_Hash h = new M_Hash();
    h.value = bytes(u);
    return h;
  }

  static void block(MarshallContext u, M_ByteBlock b) throws MarshallTypeError {
    if (put(u, b)) bytes(u, b.value);
  }

  static M_ByteBlock block(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    if (!has(u)) return null;
    M_ByteBlock b = new M_ByteBlock();
    // Mirrors hash: the outer presence word was read above, and the inner one is read by bytes.
    b.value = bytes(u);
    return b;
  }

  // Printout of one plain member as "= value" under its own indent level.
  static void line(PrintoutContext p, String name, Object v) {
    p.pushIndent(name);
    p.println("= " + text(v));
    p.popIndent();
  }

  static void sub(PrintoutContext p, String name, Marshallable m) {
    p.pushIndent(name);
    if (m == null) {
      p.println("= null");
    } else {
      m.printout(p);
    }
    p.popIndent();
  }

  static void arr(PrintoutContext p, String name, Marshallable[] a) {
    if (a == null) {
      // A null array prints one "= null" line, while an empty array prints nothing.
      line(p, name, null);
    } else {
      for (int i = 0; i < a.length; i++) sub(p, name + "[" + i + "]", a[i]);
    }
  }

  static String flags(long f) {
    // Shows the raw bits in hex: for example, 10 gives 0xa and -1 gives 0xffffffffffffffff.
    return "0x" + Long.toHexString(f);
  }

  static String text(Object o) {
    // Hashes and blocks print as the hex of their bytes. A null value falls through to
    // String.valueOf and prints "null".
    if (o instanceof M_Hash) return text(((M_Hash) o).value);
    if (o instanceof M_ByteBlock) return text(((M_ByteBlock) o).value);
    if (o instanceof byte[]) return HexFunctions.byte2hex((byte[]) o);
    return String.valueOf(o);
  }
}
