/* A UTF-8 string member of the key-management records (e.g. a key's name); written as NFKM_String is. */
package com.solrilor.km.marshall;

import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.UnmarshallContext;
import com.solrilor.nfast.marshall.UnmarshallNoDataLeft;

public class NFKM_UTF8String extends NFKM_String {

  public NFKM_UTF8String() {
  }

  public NFKM_UTF8String(String s) {
    super(s);
  }

  public NFKM_UTF8String(UnmarshallContext u) throws UnmarshallNoDataLeft, MarshallTypeError {
    super(u);
  }
}
