/*
 * Wraps one key record of a security world: its NFKM_Key data, fetched lazily from the world's
 * database, and the key IDs it has on each module. A Key is in one of four states: list (only app
 * name and ident known), summary, full, or unrecorded. ensuredata calls update to fetch the full
 * record when the current state does not cover a field. Loading turns the stored blobs into module
 * key IDs through LoadBlob, using a CardSet or SoftCard logical token when the protection flags
 * need one, and caches them per module; unLoad destroys only the IDs this object loaded itself. To
 * write a new key, call makeBlobs and then save: makeBlobs builds the blobs from a loaded key ID,
 * save records them, and the record is then re-read.
 */
package com.solrilor.km.nfkm;

import com.solrilor.km.marshall.M_KeyMgmtFileEntry;
import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.marshall.NFKM_KeyIdent;
import com.solrilor.km.marshall.NFKM_Key_flags;
import com.solrilor.km.marshall.NFKM_SoftCardIdent;
import com.solrilor.km.marshall.NFKM_String;
import com.solrilor.km.marshall.NFKM_Time;
import com.solrilor.km.marshall.NFKM_UTF8String;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Cmd_Args_Export;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Cmd_Args_LoadBlob;
import com.solrilor.nfast.marshall.M_Cmd_Args_MergeKeyIDs;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Export;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Cmd_Reply_LoadBlob;
import com.solrilor.nfast.marshall.M_Cmd_Reply_MergeKeyIDs;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleCert;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * A key in a {@link SecurityWorld}, together with its blobs and the key IDs
 * it has been loaded under on each module.
 * <p>
 * There are no concurrency protection mechanisms in place here.
 */

public class Key {
  /** In {@link NFKM_Key},
      NFKM_APPENTRY_type stores the type of the entry */
  public static final int NFKM_APPENTRY_NOT_BLOB = 0x10000;
  /** In {@link NFKM_Key},
      NFKM_APPENTRY_type stores the type of the entry */
  public static final int NFKM_APPENTRY_BLOB_PROTECTED = 0x20000;
  /** In {@link NFKM_Key},
      NFKM_APPENTRY_type stores the type of the entry */
  public static final int NFKM_APPENTRY_BLOB_RECOVERY = 0x30000;
  /** In {@link NFKM_Key},
      NFKM_APPENTRY_type stores the type of the entry */
  public static final int NFKM_APPENTRY_BLOB_PUBLIC = 0x40000;
  /** In {@link NFKM_Key},
      NFKM_APPENTRY_type stores the type of the entry */
  public static final int NFKM_APPENTRY_typemax = 0x50000;

  /**
   * A value of zero means the protection or recovery kind was not recorded. The masks pick those
   * bits out of data.flags, and the protection and recovery tests fall back to other evidence when
   * the masked value is zero.
   */
  private static final int NFKM_NKF_ProtectionUnknown = 0x0000;
  private static final int NFKM_NKF_Protection_mask = 0x4070;
  private static final int NFKM_NKF_RecoveryUnknown = 0x0000;
  private static final int NFKM_NKF_Recovery_mask = 0x0003;

  /**
   * How much of data is known: LIST holds only app name and ident, SUMMARY a summary record, GET
   * the full record from the world, and UNRECORDED data that exists only in this object.
   */
  private static final int STATE_LIST = 0;
  private static final int STATE_SUMMARY = 1;
  private static final int STATE_GET = 2;
  private static final int STATE_UNRECORDED = 3;

  private NFKM_Key data = null;
  private int keystate;
  /**
   * Twenty zero bytes, the same size as the idents the empty constructor makes. nullCardSet and
   * nullSoftCard compare against it, so a freshly built key counts as having neither a cardset nor
   * a softcard.
   */
  private static byte[] nullbytes = new byte[20];
  private static NFKM_CardSetIdent nullcs = new NFKM_CardSetIdent();
  private static NFKM_SoftCardIdent nullsc = new NFKM_SoftCardIdent();

  private SecurityWorld sw = null;
  /**
   * Private key IDs per Module, filled by load, getKeyID and setKeyIDs. A hit here short-cuts
   * every later load on that module.
   */
  private Hashtable keyids = new Hashtable();
  /**
   * Public key IDs per Module, filled by loadPublic and setKeyIDs and emptied by unLoadPublic.
   */
  private Hashtable pubkeyids = new Hashtable();
  /**
   * Modules where this object loaded the private key itself, or was told so by setKeyIDs. unLoad
   * destroys only these, so key objects found already on a module stay there.
   */
  private Set localLoadModules = Collections.synchronizedSet(new HashSet());
  /**
   * Cached CardSet and SoftCard objects, rebuilt by getCardSet and getSoftCard when the record's
   * ident no longer matches.
   */
  private CardSet cardset = null;
  private SoftCard softcard = null;
  /**
   * Certificate and ESN handed to recordKey by the next save only; save clears both afterwards.
   */
  private M_ModuleCert cert = null;
  private String esn = null;

  /** Prepare an empty key object. Not recorded on the database. */
  public Key(SecurityWorld sw) {
    // Each method brackets its work with debugFunc, and passes the context it returns to the
    // matching debugFuncEnd or debugFuncException.
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "Key", sw);
    this.sw = sw;
    // Unrecorded: update refuses to run, so ensuredata never replaces this locally built data.
    keystate = STATE_UNRECORDED;
    data = new NFKM_Key();
    // All blobs start empty, so hasPrivBlob and hasPubBlob report false until blobs are made or
    // set.
    data.privblob = new M_ByteBlock();
    data.privblob.value = new byte[0];
    data.privblobrecov = new M_ByteBlock();
    data.privblobrecov.value = new byte[0];
    data.pubblob = new M_ByteBlock();
    data.pubblob.value = new byte[0];
    data.hash = new M_Hash();
    data.hash.value = new byte[20];
    data.flags = NFKM_NKF_ProtectionUnknown | NFKM_NKF_RecoveryUnknown;
    data.cardset = new NFKM_CardSetIdent();
    data.cardset.value = new byte[20];
    data.softcard = new NFKM_SoftCardIdent();
    data.softcard.value = new byte[20];
    data.entries = new M_KeyMgmtFileEntry[0];
    data.name = new NFKM_UTF8String("");
    data.appname = new NFKM_String("");
    data.ident = new NFKM_String("");
    data.v = 1;
    data.timehigh = new M_Word(0L);
    data.timelow = new M_Word(0L);
    data.oldident = new NFKM_String("");
    data.gentime = new NFKM_Time();
    SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
  }

  /** Create a new Key to correspond to a key. */
  public Key(NFKM_Key data, SecurityWorld sw) {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "Key", data, sw);
    this.sw = sw;
    this.data = data;
    // The supplied record is used as given and never re-read, because update rejects unrecorded
    // keys.
    keystate = STATE_UNRECORDED;
    SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
  }

  /** Create an unrecorded copy of a key, with an empty identity. */
  public Key(Key keydata) {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "Key", keydata);
    this.sw = keydata.sw;
    keystate = STATE_UNRECORDED;
    // The ident is blanked so the copy does not carry the source's identity; it stays unrecorded
    // until saved.
    data = (NFKM_Key) keydata.getData().clone();
    data.ident = new NFKM_String("");
    SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
  }

  Key(NFKM_Key data, SecurityWorld sw, boolean isGet) {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "Key", data, sw, new Integer(keystate));
    this.sw = sw;
    this.data = data;
    // Used when the world has already returned a record, either full (isGet) or summary, so
    // ensuredata fetches only what is missing.
    keystate = (isGet ? STATE_GET : STATE_SUMMARY);
    SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
  }

  /**
   * Create a new Key to correspond to the key of the given
   * name and ident. It does not examine the database at all.
   */
  public Key(String appname, String ident, SecurityWorld sw) {
    this(sw);
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "Key", appname, ident, sw);
    // LIST state: the first ensuredata call fetches the whole record by this app name and ident.
    keystate = STATE_LIST;
    data.ident = new NFKM_String(ident);
    data.appname = new NFKM_String(appname);
    SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
  }

  Key(NFKM_KeyIdent keyident, SecurityWorld sw) {
    // Takes the app name and ident from the marshalled identity, without any database access.
    this(keyident.appname.s, keyident.ident.s, sw);
  }

  /**
   * Writes the record, the state, a hash of the world, every cached key ID labelled by module ESN,
   * and the pending cert and ESN into pic, each under its own indent level.
   */
  public void printout(PrintoutContext pic) {
    pic.pushIndent(".data");
    if (data==null) {
      pic.println("= null");
    } else {
      data.printout(pic);
    }
    pic.popIndent();
    pic.pushIndent(".keystate");
    pic.println("= "+keystate);
    pic.popIndent();
    pic.pushIndent(".sw");
    if (sw==null) {
      pic.println("= null");
    } else {
      pic.println("= "+Integer.toHexString(sw.hashCode()));
    }
    pic.popIndent();
    Enumeration loop = keyids.keys();
    while (loop.hasMoreElements()) {
      Module module = (Module) loop.nextElement();
      M_KeyID keyid = (M_KeyID) keyids.get(module);
      pic.pushIndent(".keyid ( module="+module.getESN()+" )");
      if (keyid==null) {
	pic.println("= null");
      } else {
	keyid.printout(pic);
      }
      pic.popIndent();
    }
    Enumeration loop2 = pubkeyids.keys();
    while (loop2.hasMoreElements()) {
      Module module = (Module) loop2.nextElement();
      M_KeyID pubkeyid = (M_KeyID) pubkeyids.get(module);
      pic.pushIndent(".pubkeyid ( module="+module.getESN()+" )");
      if (pubkeyid==null) {
	pic.println("= null");
      } else {
	pubkeyid.printout(pic);
      }
      pic.popIndent();
    }
    pic.pushIndent(".cert");
    if (cert==null) {
      pic.println("= null");
    } else {
      cert.printout(pic);
    }
    pic.popIndent();
    pic.pushIndent(".esn");
    if (esn==null) {
      pic.println("= null");
    } else {
      pic.println("= "+esn);
    }
    pic.popIndent();
  }

  /** @return a string representation like "Key@appname_ident" */
  public String toString() {
    // Null-safe, so it works in debug output before data is filled in.
    String appname =
      (data!=null && data.appname!=null && data.appname.s!=null
       ? data.appname.s : "null");
    String ident =
      (data!=null && data.ident!=null && data.ident.s!=null
       ? data.ident.s : "null");
    return "Key@"+appname+"_"+ident;
  }

  /** @return true if the object being compared with is a
      {@link Key} with the same application name and identity */
  public boolean equals(Object obj) {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "equals", obj);
    // Identity is the app name and ident alone; blobs, flags and loaded key IDs are not compared.
    if (!(obj instanceof Key)) return false;
    Key key = (Key)obj;
    boolean eql = (this.getAppName().equals(key
					    .getAppName()) &&
		   this.getIdent().equals(key.getIdent()));
    SecurityWorld.getDebug().debugFuncEnd(dbctx, null, new Boolean(eql));
    return eql;
  }

  /** @return a hash code based on application name and identity */
  public int hashCode() {
    NFKM_String appname =
      (data==null ? null : data.appname);
    NFKM_String ident =
      (data==null ? null : data.ident);
    // Evaluates to 31 * hash(appname) + hash(ident), with each hash 0 when missing; the 31*0 term
    // adds nothing. For example, an appname hash of 2 and an ident hash of 5 give 67.
    return (int)(31L * ((31L*0L) +
		      (null == appname ? 0 : appname.hashCode()))
		      + (null == ident ? 0 : ident.hashCode()));
  }

  /**
   * Update the key from the database.
   */
  public void update() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "update");
    try {
      // An unrecorded key has no database row to read, so it has to be saved first.
      if (keystate == STATE_UNRECORDED)
	throw new nfkmNoDataException("This key is unrecorded and so can't be updated from the security world.");

      // Locks the world so that the lookup and the replacement of data happen as one step for
      // other holders of that lock.
      synchronized (sw) {
	NFKM_Key[] ks =
	  this.sw.gi.getKeys(this.getAppName(),
			     this.getIdent(), false);
	// Exactly one match is required; zero matches and several matches are both reported as a
	// missing key.
	if (ks == null || ks.length != 1)
	  throw new nfkmNoDataException
	    ("This key does not exist in the security world.");
	// Replaces the whole record, so any local edits made before a fetch are lost; this is why the
	// setters fetch first.
	this.data = ks[0];
	keystate = STATE_GET;
	SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
      }
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  private void ensuredata() throws NFException {
    ensuredata(false);
  }

  /**
   * With summary=true, SUMMARY data is accepted. LIST always triggers a fetch, and GET and
   * UNRECORDED never do.
   */
  private void ensuredata(boolean summary) throws NFException {
    if (keystate == STATE_LIST || 
	(!summary && keystate == STATE_SUMMARY))
      update();
  }

  /** Load a key that needs neither a CardSet nor a SoftCard onto a module */
  public M_KeyID load(Module module) throws NFException {
    return load((CardSet)null, (SoftCard)null, module);
  }

  /** Load a key protected by the given CardSet onto a module */
  public M_KeyID load(CardSet cs, Module module) throws NFException {
    return load(cs, (SoftCard)null, module);
  }

  /** Load a key protected by the given SoftCard onto a module */
  public M_KeyID load(SoftCard sc, Module module) throws NFException {
    return load((CardSet)null, sc, module);
  }

  /** Load a key protected by the given CardSet or SoftCard onto a module */
  private M_KeyID load(CardSet cs, SoftCard sc, Module module)
       throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "load", cs, sc, module);
    try {
      M_KeyID mk;
      // A cached key ID is returned without checking the token arguments again.
      if (keyids.containsKey(module))
	mk = (M_KeyID) keyids.get(module);
      else {
	this.ensuredata();
	if (this.hasPrivBlob()==false)
	  throw new nfkmNoDataException("The key has no private keyblob.");
	// Asks the world whether a key object with this hash already exists on the module. If it does,
	// that object is used and the module is not added to localLoadModules, so unLoad leaves it in
	// place.
	mk=sw.checkExistingObjects(data.hash,module.getID());
	if (mk == null) {
	  // A softcard takes precedence. Otherwise the cardset check rejects a non-null cardset for a
	  // key without cardset protection, and a null or wrong one for a key that has it.
	  if (sc != null) {
	    checkLoadedSoftCard(sc, module);
	  } else {
	    checkLoadedCardSet(cs, module);
	  }
	  mk = loadBlob(data.privblob, cs, sc, module);
	  localLoadModules.add(module);
	}
	// Cached whether the ID was found on the module or freshly loaded.
	keyids.put(module,mk);
      }
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this, mk);
      return mk;
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Load the key onto a slot's module, first loading its CardSet from
      the slot if it has one. */
  public M_KeyID load(Slot slot) throws NFException {
    // Only a CardSet is obtained and loaded here; no SoftCard is passed on to load.
    M_KeyID mk;
    Module module = slot.getModule();
    if (keyids.containsKey(module)) {
      mk = (M_KeyID) keyids.get(module);
    } else {
      // getCardSet returns null for keys without cardset protection, and then no slot load
      // happens.
      CardSet cs = getCardSet();
      if (cs!=null) {
	cs.load(slot);
      }
      mk = load(cs, module);
    }
    return mk;
  }

  /** Unload a key from a given module */
  public void unLoad(Module module) throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "unLoad", module);
    // Only IDs this object loaded itself are destroyed and dropped from keyids. An ID found
    // through checkExistingObjects stays cached and stays on the module.
    if (keyids.containsKey(module) &&
	localLoadModules.remove(module)) {
      try {
	sw.destroyKey((M_KeyID) keyids.remove(module));
      } catch (NFException e) {
	SecurityWorld.getDebug().debugFuncException(dbctx, e);
	throw e;
      }
    }
    SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
  }

  public void unLoad() throws NFException {
    // Copied to an array first, because unLoad(Module) removes entries from the set while the loop
    // runs.
    Object [] modules = localLoadModules.toArray();
    for (int i = 0; i < modules.length; i++) {
      this.unLoad((Module)modules[i]);
    }
  }

  /** Merge all previously loaded M_KeyIDs into one. You should
      delete the result with {@link #destroyMergedKeyID} once
      you are done with it. */
  public M_KeyID mergeKeyIDs() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "mergeKeyIDs");
    try {
      // One key ID per module, in the table's order. With none loaded, the method returns null
      // without calling the module.
      M_KeyID[] keylist =
	(M_KeyID[]) keyids.values()
	.toArray(new M_KeyID[0]);
      M_KeyID ret = null;
      if (keylist.length > 0) {
	M_Command command = new M_Command();
	M_Cmd_Args_MergeKeyIDs args = new M_Cmd_Args_MergeKeyIDs();
	command.cmd = 24L;
	command.args = args;
	args.keys = keylist;
	// keyids is left unchanged, so the merged ID has to be freed separately with
	// destroyMergedKeyID.
	M_Cmd_Reply_MergeKeyIDs reply =
	  (M_Cmd_Reply_MergeKeyIDs) sw.transact(command).reply;
	ret = reply.newkey;
      }
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this, ret);
      return ret;
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Destroy a merged M_KeyID created with {@link #mergeKeyIDs} */
  public void destroyMergedKeyID(M_KeyID mk) throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "destroyMergedKeyID", mk);
    try {
      sw.destroyKey(mk);
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Load the public key half onto a module */
  public M_KeyID loadPublic(Module module) throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "loadPublic", module);
    try {
      M_KeyID mk;
      // Public IDs are cached per module like private ones, but without an existing-object lookup
      // or a token, and every loaded public ID is tracked for unLoadPublic.
      if (pubkeyids.containsKey(module)) {
	mk = (M_KeyID) pubkeyids.get(module);
      } else {
	this.ensuredata();
	if (this.hasPubBlob()==false)
	  throw new nfkmNoDataException
	    ("The key has no public keyblob.");
	// A null cardset and softcard leave the LoadBlob flags clear, so the public blob is loaded
	// without a logical token.
	mk = loadBlob(data.pubblob, null, null, module);
	pubkeyids.put(module,mk);
      }
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this, mk);
      return mk;
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  public void unLoadPublic(Module module) throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "unLoadPublic");
    try {
      // The ID is removed from the cache before destroyKey runs, so it is forgotten even if
      // destruction throws.
      sw.destroyKey((M_KeyID) pubkeyids.remove(module));
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  public void unLoadPublic() throws NFException {
    Enumeration iter = pubkeyids.keys();
    while (iter.hasMoreElements()) {
      unLoadPublic((Module)iter.nextElement());
    }
  }

  /** Export the public half of the key from one of the modules it is
      loaded on */
  public M_KeyData exportPublic() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "exportPublic");
    try {
      M_KeyID keyid;
      // Any one loaded public ID will do; the table's enumeration order decides which module
      // answers.
      Enumeration e = pubkeyids.elements();
      if (e.hasMoreElements())
	keyid = (M_KeyID) e.nextElement();
      else
	throw new nfkmNotLoadedException("The public key needs to be loaded into at least one module before Key.exportPublic() is called.");
      M_Command command = new M_Command();
      M_Cmd_Args_Export args = new M_Cmd_Args_Export();
      command.cmd = 18L;
      command.args = args;
      args.key = keyid;
      M_Cmd_Reply_Export reply =
	(M_Cmd_Reply_Export) sw.transact(command).reply;
      SecurityWorld.getDebug().debugFuncEnd(dbctx, null,
				      reply.data);
      return reply.data;
    } catch (NFException ex) {
      SecurityWorld.getDebug().debugFuncException(dbctx, ex);
      throw ex;
    }
  }

  /**
   * Builds and sends a LoadBlob command for blob on module and returns the new key ID from the
   * reply. It does no cache or ownership tracking; load and loadPublic do that.
   */
  private M_KeyID loadBlob(M_ByteBlock blob, CardSet cs,
			   SoftCard sc, Module module)
       throws NFException {
    M_Command command = new M_Command();
    M_Cmd_Args_LoadBlob args = new M_Cmd_Args_LoadBlob();
    command.cmd = 32L;
    command.args = args;
    args.blob = blob;
    args.module = module.getID();
    // the blob is opened with the softcard's or cardset's logical token
    if(sc != null)
      {
	// The flag is set only together with idkb; a softcard wins if both are given.
	args.flags |= 1L;
	args.idkb = sc.getLogicalTokenID(module);
      }
    else 
      {
	if (cs != null) { 
	  args.flags |= 1L;
	  args.idkb = cs.getLogicalTokenID(module);
	} 
      }
    M_Cmd_Reply_LoadBlob reply =
      (M_Cmd_Reply_LoadBlob) sw.transact(command).reply;
    return reply.idka;
  }

  public M_KeyID getKeyID(Module module) {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "getKeyID", module);
    // On a cache miss it falls back to checkExistingObjects. A found ID is cached but not marked
    // as locally loaded, so unLoad never destroys it. Returns null when neither source has the
    // key.
    M_KeyID keyid = (M_KeyID) this.keyids.get(module);
    if (keyid == null) {
      keyid=sw.checkExistingObjects(data.hash,module.getID());
      if (keyid != null) {
	this.keyids.put(module, keyid);
      }
    }
    SecurityWorld.getDebug().debugFuncEnd(dbctx, null, keyid);
    return keyid;
  }

  public M_KeyID getPublicKeyID(Module module) {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "getPublicKeyID", module);
    // Cache only; unlike getKeyID, nothing is looked up on the module.
    M_KeyID pubkeyid = (M_KeyID) this.pubkeyids.get(module);
    SecurityWorld.getDebug().debugFuncEnd(dbctx, null, pubkeyid);
    return pubkeyid;
  }

  /** Delete this key from the Security World */
  public void erase() throws NFException {
    // Erases by app name and ident through EraseKey with the world's gcb. Loaded key IDs and the
    // caches in this object are left untouched.
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "erase");
    try {
      (new EraseKey(sw.gcb)).go(this.getAppName(), this.getIdent());
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Delete specified key from the Security World
      @param appname	The application name of the key.
      @param ident	The identity of the key.
      */
  public static void erase(String appname, String ident) throws NFException {
    // EraseKey gets a null gcb here, so no SecurityWorld object is needed.
    int dbctx = SecurityWorld.getDebug().debugFunc
      (Key.class, "erase", appname, ident);
    try {
      (new EraseKey(null)).go(appname, ident);
      SecurityWorld.getDebug().debugFuncEnd(dbctx, Key.class);
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Returns the Cardset protecting this key, or null */
  public CardSet getCardSet() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "getCardSet");
    try {
      // Summary data is enough to read the protection flags and the cardset ident.
      this.ensuredata(true);
      if (this.isCardSetProtected() == true) {
	// The cached CardSet is reused while its ID still equals the record's cardset ident, so its
	// loaded state carries over between calls.
	if (this.cardset==null ||
	    this.cardset.getID().equals
	    (this.data.cardset)==false) {
	  this.cardset = new CardSet(this.data.cardset,
				     this.sw);
	}
      } else {
	this.cardset = null;
      }
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this, this.cardset);
      return this.cardset;
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Returns the SoftCard protecting this key, or null */
  public SoftCard getSoftCard() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "getSoftCard");
    try {
      this.ensuredata(true);
      if (this.isSoftCardProtected() == true) {
	// Same reuse rule as getCardSet, keyed on the record's softcard ident.
	if (this.softcard==null ||
	    this.softcard.getID().equals
	    (this.data.softcard)==false) {
	  this.softcard = new SoftCard(this.data.softcard,
                                   this.sw);
	}
      } else {
	this.softcard = null;
      }
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this, this.softcard);
      return this.softcard;
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }


  // ------------ custom get and set ------------

  /** Get the data (not necessarily up to date).
      @return The NFKM_Key structure inside this
      object. */
  public NFKM_Key getData() {
    // Returns the live record, not a copy; changes to it act on this Key directly and trigger no
    // fetch.
    return data;
  }

  /** Get the key name */
  public String getName() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "getName");
    try {
      // Summary data already carries the name.
      this.ensuredata(true);
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this, data.name.s);
      return data.name.s;
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Get the key creation date */
  public Date getCreationDate() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "getCreationDate");
    try {
      this.ensuredata(true);
      // A record may lack gentime, and the result is then null.
      Date date = 
	data.gentime == null ? null : data.gentime.d;
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this, date);
      return date;
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Set the key name */
  public void setName(String name) throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "setName", name);
    try {
      // Fetches the full record first, because a later update would replace data and drop this
      // change.
      ensuredata();
      data.name.s = name;
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Get the key application name */
  public String getAppName() {
    // App name and ident are set in every state, so no fetch is needed; they are also what update
    // looks the record up by.
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "getAppName");
    SecurityWorld.getDebug().debugFuncEnd(dbctx, this, data.appname.s);
    return data.appname.s;
  }

 /**Get the application description */
  public String getAppDescription() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "getAppDescription");
    // Read from the world by app name on every call; nothing is cached.
    String returnString = sw.gi.getKeyAppDesc(this.getAppName());
    SecurityWorld.getDebug().debugFuncEnd(dbctx, null, returnString);
    return returnString;
  }

  /**Get the optional data field, extra_info*/
  public String getExtraInfo() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "getExtraInfo");
    // Read from the world by app name and ident on every call; nothing is cached.
    String returnString = sw.gi.getKeyInfoX(this.getAppName(), this.getIdent());
    SecurityWorld.getDebug().debugFuncEnd(dbctx, null, returnString);
    return returnString;
  }

  /** Set the key application name */
  public void setAppName(String appname) throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "setAppName", appname);
    try {
      this.ensuredata();
      data.appname.s = appname;
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Get the key identity */
  public String getIdent() {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "getIdent");
    SecurityWorld.getDebug().debugFuncEnd(dbctx, this, data.ident.s);
    return data.ident.s;
  }

  /** Set the key identity */
  public void setIdent(String ident) throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "setIdent", ident);
    try {
      this.ensuredata();
      data.ident.s = ident;
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Get the key's management file entries */
  public M_KeyMgmtFileEntry[] getEntries() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "getEntries");
    try {
      // Needs the full record; the entries array is returned as stored, not copied.
      this.ensuredata();
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this, data.entries);
      return data.entries;
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Set the key's management file entries */
  public void setEntries(M_KeyMgmtFileEntry[] entries)
       throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "setEntries", entries);
    try {
      // Fetches first so that a later update does not discard the new entries.
      this.ensuredata();
      data.entries = entries;
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Get the key size */
  public M_Word getKeySize() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "getKeySize");
    try {
      // Asks about the key ID on the first module in keyids, the way makeBlobs picks it; both
      // this and getKeySizeEx return the reply's length field.
      Enumeration i = keyids.elements();
      if (!i.hasMoreElements())
	throw new nfkmNotLoadedException
	  ("There is no private key loaded on any module.");
      return getKeyInfoEx((M_KeyID) i.nextElement()).length;
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Get the key size */
  public M_Word getKeySizeEx(M_KeyID keyID) throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "getKeySize");
    try {
      return getKeyInfoEx(keyID).length;
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }
  /**
   * Helper function for getKeySize, which asks the module for the key's
   * information.
   */
  private M_Cmd_Reply_GetKeyInfoEx getKeyInfoEx (M_KeyID keyID) throws NFException {
    // Sends one GetKeyInfoEx command through the world and returns the whole reply; the callers
    // read only length.
    M_Command command = new M_Command();
    M_Cmd_Args_GetKeyInfoEx args = new M_Cmd_Args_GetKeyInfoEx (0L, keyID);
    command.cmd = 129L;
    command.args = args;
    return (M_Cmd_Reply_GetKeyInfoEx) sw.transact(command).reply;
  }

  /** Generate the Cardset-protected blobs from the key loaded on a
      module. */
  public void makeBlobs(CardSet cs) throws NFException {
    makeBlobs(cs, (SoftCard)null);
  }

  /** Generate the Softcard-protected blobs from the key loaded on a
      module. */
  public void makeBlobs(SoftCard sc) throws NFException {
    makeBlobs((CardSet)null, sc);
  }

  /** Generate the blobs from the key loaded on a module, protected by the
      given CardSet or SoftCard, or by the module if both are null. */
  private void makeBlobs(CardSet cs, SoftCard sc) throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "makeBlobs", cs, sc);
    try {
      NFKM_Key nkm = null;
      // Needs the full record, because the flags and idents feed blob generation.
      this.ensuredata();
      Enumeration i = keyids.keys();
      Module module;
      // The first module in keyids supplies the key ID; with none loaded there is nothing to build
      // blobs from.
      if (i.hasMoreElements()) {
	module = (Module) i.nextElement();
      } else {
	throw new nfkmNotLoadedException
	  ("There is no private key loaded on any module.");
      }
      GenerateKey gk = new GenerateKey(sw.gcb);
      try {
	// The client, and the world's FIPS authorization and logical token for that module, are given
	// to GenerateKey before any blob is made.
	gk.setClientID(sw.getCheckedConnection().getClient(),
		       sw.getFipsAuth(module), sw.getFipsLT(module));
	// Same token checks as load: the cardset or softcard has to protect the key and be loaded on
	// this module.
	if (sc != null) {
	  checkLoadedSoftCard(sc, module);
	} else {
	  checkLoadedCardSet(cs, module);
	}
	if (sc != null) {
	  // The public key ID is null when the public half was never loaded on this module.
	  nkm = gk.makeBlobs(getKeyID(module), getPublicKeyID(module),
			     data.flags, data.softcard,
			     sc.getLogicalTokenID(module));
	} else if (cs != null) {
	  nkm = gk.makeBlobs(getKeyID(module), getPublicKeyID(module),
			     data.flags, data.cardset,
			     cs.getLogicalTokenID(module));
	} else {
	  nkm = gk.makeBlobs(getKeyID(module), getPublicKeyID(module),
			     data.flags,
			     (NFKM_CardSetIdent) null,
			     null);
	}
	// The new record from GenerateKey takes this key's name, app name, ident, entries and
	// identseeinteg, so the key keeps its identity after data is replaced.
	nkm.name = this.data.name;
	nkm.appname = this.data.appname;
	nkm.ident = this.data.ident;
	nkm.entries = this.data.entries;
	nkm.identseeinteg = this.data.identseeinteg;
	this.data = nkm;
      } catch (NFException e) {
	gk.stop(e.getMessage());
      }
      gk.stop("");
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /**
   * Write the key into the database. If there is a private keyID, a private
   * blob must exist, so call a makeBlobs method first. If there is a public
   * keyID, a pubblob must exist.
   */
  public void save() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "save");
    try {
      // Blobs have to exist for any half loaded on a module. A key with nothing loaded can be
      // saved with its blobs as they are.
      if ((keyids.isEmpty() == false && this.hasPrivBlob() == false)
	  || (pubkeyids.isEmpty() == false && this.hasPubBlob() == false))
	throw new nfkmNoDataException
	  ("Cannot save this key until the key blobs have been created.");
      GenerateKey gk = new GenerateKey(sw.gcb);
      try {
	// No FIPS authorization or token is passed here, unlike in makeBlobs.
	gk.setClientID(sw.getCheckedConnection().getClient(), null, null);
	gk.recordKey(data, this.cert, null, this.esn);
      } catch (NFException e) {
	gk.stop(e.getMessage());
      }
      gk.stop("");

      // Marked GET first because update refuses unrecorded keys; the re-read then replaces data
      // with the stored record.
      keystate = STATE_GET;
      this.update();
      // Cert and ESN apply to a single save only.
      cert = null;
      esn = null;
      SecurityWorld.getDebug().debugFuncEnd(dbctx, this);
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }
  
  public boolean isStoredInNVRAM() {
    // True when bit 0x800 of flags is set; the other bits do not matter.
    if ((data.flags & NFKM_Key_flags.f_NVMemBlob) == NFKM_Key_flags.f_NVMemBlob)
      return true;
    else
      return false;        
  }

  /** @return false while this key is unrecorded, true otherwise */
  public boolean isRecorded() {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "isRecorded");
    SecurityWorld.getDebug().debugFuncEnd(dbctx, null,
				    new Boolean(keystate != STATE_UNRECORDED));
    // Only the constructors, update and save set the state; update and save leave it recorded.
    return (keystate != STATE_UNRECORDED);
  }

  /** Uses the recovery flags, or the Security World's recovery setting
      if they are unknown. */
  public boolean isRecoverable() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc(this, "isRecoverable");
    try {
      this.ensuredata(true);
      // The recovery bits 0x3 decide: 1 means recoverable, and 0 defers to the world. For example,
      // flags 0x20 mask to 0 and follow isRecoveryEnabled, while values 2 and 3 give false.
      long rec = this.data.flags & NFKM_NKF_Recovery_mask;
      boolean newrec =	(rec == NFKM_Key_flags.f_RecoveryEnabled ||
                         (rec == NFKM_NKF_RecoveryUnknown && sw.isRecoveryEnabled()));
      SecurityWorld.getDebug().debugFuncEnd(dbctx, null,
				      new Boolean(newrec));
      return newrec;
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Uses the protection flags, or the absence of a cardset and softcard
      if they are unknown. */
  public boolean isModuleProtected() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "isModuleProtected");
    try {
      this.ensuredata(true);
      // Masked with 0x4070, the value 0x10 means module protection; for example, flags 0x13 mask
      // to 0x10 and return true. Zero falls back to both idents being empty, and any other value
      // gives false.
      long md = this.data.flags & NFKM_NKF_Protection_mask;
      boolean res = (md == NFKM_Key_flags.f_ProtectionModule
		     || (md == NFKM_NKF_ProtectionUnknown &&
			 this.nullCardSet() &&
			 this.nullSoftCard()));
      SecurityWorld.getDebug().debugFuncEnd(dbctx, null,
				      new Boolean(res));
      return res;
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Uses the protection flags, or the cardset if they are unknown. */
  public boolean isCardSetProtected() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "isCardSetProtected");
    try {
      this.ensuredata(true);
      // The masked value 0x20 means cardset protection; zero falls back to a non-empty cardset
      // ident.
      long md = this.data.flags & NFKM_NKF_Protection_mask;
      boolean res = (md == NFKM_Key_flags.f_ProtectionCardSet
		     || (md == NFKM_NKF_ProtectionUnknown &&
			 this.nullCardSet() == false));
      SecurityWorld.getDebug().debugFuncEnd(dbctx, null,
				      new Boolean(res));
      return res;
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  /** Uses the protection flags, or the softcard if they are unknown. */
  public boolean isSoftCardProtected() throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc
      (this, "isSoftCardProtected");
    try {
      this.ensuredata(true);
      // The masked value 0x4000 (16384) means softcard protection; zero falls back to a non-empty
      // softcard ident.
      long md = this.data.flags & NFKM_NKF_Protection_mask;
      boolean res = (md == NFKM_Key_flags.f_ProtectionPassPhrase
		     || (md == NFKM_NKF_ProtectionUnknown &&
			 this.nullSoftCard() == false));
      SecurityWorld.getDebug().debugFuncEnd(dbctx, null,
				      new Boolean(res));
      return res;
    } catch (NFException e) {
      SecurityWorld.getDebug().debugFuncException(dbctx, e);
      throw e;
    }
  }

  public boolean hasPrivBlob() throws NFException {
    // Needs the full record; an empty blob counts as none, as in a freshly built Key.
    this.ensuredata();
    return (data.privblob != null &&
	    data.privblob.value.length > 0);
  }

  public boolean hasPubBlob() throws NFException {
    this.ensuredata();
    return (data.pubblob != null &&
	    data.pubblob.value.length > 0);
  }

  public boolean hasPrivBlobRecov() throws NFException {
    this.ensuredata();
    return (data.privblobrecov != null &&
	    data.privblobrecov.value.length > 0);
  }

  private boolean nullCardSet() {
    // The shared template is refilled with the zero bytes before each comparison, so a null ident,
    // or one equal to that template, counts as no cardset.
    nullcs.value = nullbytes;
    return (this.data.cardset == null ||
	    this.data.cardset.equals(nullcs));
  }

  private boolean nullSoftCard() {
    nullsc.value = nullbytes;
    return (this.data.softcard == null ||
	    this.data.softcard.equals(nullsc));
  }
  
  private void checkLoadedCardSet(CardSet cs, Module module)
       throws NFException {
    // Without cardset protection, only a null cardset is accepted. With it, the cardset has to
    // carry the key's ident and have a logical token on the module, otherwise the matching
    // exception is thrown.
    if (this.isCardSetProtected() == false) {
      if (cs != null) {
	throw new nfkmInvalidCardSetException
	  ("This key is not cardset protected.");
      }
    } else {
      if (cs != null &&
	  cs.getID().equals(this.data.cardset)) {
	if (cs.getLogicalTokenID(module) == null)
	  throw new nfkmNotLoadedException
	    ("The cardset supplied to Key.load is not loaded on this module.");
      } else {
	throw new nfkmInvalidCardSetException
	  ("The cardset supplied to Key.load does not protect the key.");
      }
    }
  }
  private void checkLoadedSoftCard(SoftCard sc, Module module)
       throws NFException {
    if (this.isSoftCardProtected() == false) {
      if (sc != null) {
	// Same rules as checkLoadedCardSet, but a mismatch raises a plain NFException.
	throw new NFException
	  ("This key is not softcard protected.");
      }
    } else {
      if (sc != null &&
	  sc.getID().equals(this.data.softcard)) {
	if (sc.getLogicalTokenID(module) == null)
	  throw new nfkmNotLoadedException
	    ("The softcard supplied to Key.load is not loaded on this module.");
      } else {
	throw new NFException
	  ("The softcard supplied to Key.load does not protect the key.");
      }
    }
  }

  // -------- package-private methods ---------

  /** Set the key IDs for a module. Keeps track of which keys have been
      loaded here so that {@link #unLoad} or {@link #unLoad(Module)}
      unloads them too. */
  void setKeyIDs(M_KeyID keyid, M_KeyID pubkeyid, Module modl) {
    // Both halves are optional. A non-null private ID is marked locally loaded so that unLoad
    // destroys it, while a public ID is only cached.
    if (keyid != null) {
      this.keyids.put(modl, keyid);
      localLoadModules.add(modl);
    }
    if (pubkeyid != null) this.pubkeyids.put(modl, pubkeyid);
  }

  /** Give a Cert and ESN to save the key with, or null for none */
  void setCert(M_ModuleCert cert, String esn) {
    // Read by the next save only, which then clears both.
    this.cert = cert;
    this.esn = esn;
  }


  /**
   * Saves the key as an existing object on a given module. The key must
   * already be loaded on that module, and the Security World must allow
   * existing objects to be saved.
   */
  public void saveExistingObject(Module module) throws NFException {
    int dbctx = SecurityWorld.getDebug().debugFunc
	(this, "saveExistingObject", module);

    // Checked before the try block, so this exception never reaches debugFuncException.
    if (this.sw.canSaveExistingObjects() == false)
	throw new nfkmPreloadedException
	    ("Cannot save existing key object.");

    try {
        // getKeyID can find the object on the module through checkExistingObjects even if this Key
        // never loaded it.
        M_KeyID keyid = getKeyID(module);
        if(keyid == null)
            throw new nfkmNotLoadedException
                ("The key must be loaded before it can be saved as an existing object.");
	// Saved under the module's ESN and the key's hash, which is the same hash checkExistingObjects
	// matches on.
	sw.gi.saveExistingObject(null,module.getESN(), data.hash, keyid);
	SecurityWorld.getDebug().debugFuncEnd(dbctx, null);
    } catch (NFException e) {
	SecurityWorld.getDebug().debugFuncException(dbctx, e);
	throw e;
    }
  }

}
