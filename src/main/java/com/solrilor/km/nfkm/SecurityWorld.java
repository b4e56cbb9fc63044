/*
 * Wraps a security world held on hardware modules. It caches the world information fetched through
 * a GetInfo helper, keeps a list of Module objects built from it, and answers flag, module, key,
 * soft card and cardset queries; several of these call update first when no world information has
 * been loaded yet. Long operations such as initialising, erasing, replacing the admin cardset,
 * creating cardsets and pass-phrase work are each handed to a short-lived program object given a
 * slot and a callback, usually falling back to the shared callback gcb when none is passed.
 * Per-module FIPS authorisation key ids and logical token ids for cardsets are cached here,
 * checked against the module before use, and destroyed with a Destroy command sent through
 * transact when they are no longer valid. Partial cardsets registered with addOCSID are passed
 * along with each world info request.
 */
package com.solrilor.km.nfkm;

import com.solrilor.km.kmversion;
import com.solrilor.km.marshall.NFKM_CardSet;
import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.km.marshall.NFKM_Key;
import com.solrilor.km.marshall.NFKM_KeyIdent;
import com.solrilor.km.marshall.NFKM_PartialCardset;
import com.solrilor.km.marshall.NFKM_PartialCardsets;
import com.solrilor.km.marshall.NFKM_SoftCard;
import com.solrilor.km.marshall.NFKM_SoftCardIdent;
import com.solrilor.km.marshall.NFKM_WorldInfo;
import com.solrilor.km.marshall.NFKM_WorldInfo_flags;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.NFUtils;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.M_CertType_CertBody_SigningKey;
import com.solrilor.nfast.marshall.M_Certificate;
import com.solrilor.nfast.marshall.M_CertificateList;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Cmd_Args_Destroy;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetLogicalTokenInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetLogicalTokenInfo;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Hash;
import com.solrilor.nfast.marshall.M_KeyHash;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.M_SlotID;
import com.solrilor.nfast.marshall.M_Word;
import com.solrilor.nfast.marshall.PrintoutContext;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds one connection and one GetInfo helper per instance, while the Debug object and the
 * partial-cardset tag counter are static and so shared by every instance.
 */
public class SecurityWorld
{

	/**
	 * World information last fetched by update, null until then; isFlagSet, getModules and
	 * replaceAdminCardSet call update first when it is null, while getData, getProtectionKeyType,
	 * getCipherSuite, getCreationDate, checkFipsAuth and checkExistingObjects read it directly.
	 */
	private NFKM_WorldInfo data = null;
	/**
	 * Connection every command goes through in transact; getCheckedConnection creates a client on
	 * it when it has none.
	 */
	private NFConnection conn = null;

	// used to get info about the security world and the module cards
	GetInfo gi = null;
	/**
	 * Used by the program objects when a method is passed a null callback; GetInfo is built with
	 * the same callback, and setCallBack keeps the two in step.
	 */
	CmdCallBack gcb = null;

	/**
	 * Keyed by Module with the FIPS auth key id as value; filled by loadFipsAuth, or by
	 * checkFipsAuth from the preloaded objects listed in the world info.
	 */
	private Hashtable fipskeyids = new Hashtable(); // per-module hashtable of fipauthobj (if fips=on)
	/**
	 * Keyed by Module; only loadFipsAuth adds entries, and they are destroyed together with the
	 * auth key by unLoadFipsAuth.
	 */
	private Hashtable fipsltids = new Hashtable(); // per-module hashtable of fips logical token ids (if fips=on)

	/**
	 * Caches, per module, the logical token id loaded for a cardset hash and checks each hit
	 * against the module before returning it; every method synchronizes on the cache object.
	 */
	protected class LogicalTokenCache {
		/**
		 * Two levels: Module to an inner Hashtable from cardset M_Hash to M_KeyID; a module's
		 * inner table is dropped once its last entry is unloaded.
		 */
		private Hashtable logtokenids = new Hashtable();	// indexed by Module, each a Hashtable of <cardset hash, logtokenid>
		
		/**
		 * Returns a usable logical token id for the cardset on the module, or null. A miss falls
		 * back to the objects preloaded in the world info and caches any found; every candidate is
		 * then queried with GetLogicalTokenInfo and accepted only when its state is exactly 1.
		 */
		public synchronized M_KeyID get(M_Hash hash, Module mod) {
			int preVar = getDebug().debugFunc(this,"get",new Object[] {hash, mod});
			M_KeyID ret = null;
			boolean ok = false;
			Hashtable table = (Hashtable)logtokenids.get(mod); // .get for each module
			if (table != null) {
				ret = (M_KeyID)table.get(hash);
			}

			if (ret == null) {
				getDebug().reportDebugMessage(8,"No cache entry for this hash"); 
				// Preloaded tokens are listed in data.existingobjects, so this path relies on the
				// world info having been loaded.
				ret = checkExistingObjects(hash, mod.getID());	// we have to check for ObjectPreloading
				if (ret != null) {
					put(hash, ret, mod);
				}
			} 
			if (ret != null) {
				// check that the logical token is still valid on the module
				try {
						// Any error from the query, including a non-zero reply status that
						// transact turns into an exception, counts as invalid.
						if (getLogicalTokenState(ret) == 1L) {
						ok = true;
					}
				} catch (Throwable e) {
					ok = false;
				}
				
				// An invalid entry is removed from the table and destroyed on the module; failures
				// of that cleanup are swallowed, so the caller just sees null.
				if (!ok) {
					try {
						ret = null; 
						getDebug().reportDebugMessage(8,"Logical token cache entry no longer valid"); 
						unLoad(hash, mod);
					} catch (Throwable e) {
						ret = null;	// forget it!
					}
				}
			}

			getDebug().debugFuncEnd(preVar,this,ret);
			return ret;
		}

		/**
		 * Adds or replaces the token id for the hash under the module, creating the module's inner
		 * table on first use; a replaced token id is not destroyed here.
		 */
		public synchronized void put(M_Hash hash, M_KeyID key, Module mod) {
			int preVar = getDebug().debugFunc(this,"put",new Object[]{hash, key, mod});
			Hashtable table = (Hashtable)logtokenids.get(mod);
			if (table == null) {
				table = new Hashtable();
			}
			table.put(hash, key);	// table for this module (<cardsetid, logtokenid>)
			// Needed when the inner table was just created; for an existing table it rewrites the
			// same mapping.
			logtokenids.put(mod, table); // <module, <cardsetid, logtokenid>>
			getDebug().debugFuncEnd(preVar,this);
		}
												  
		/**
		 * Removes the entry and sends Destroy for its token id. When the module has no table
		 * nothing happens, and when the hash is absent the removed value is null, so destroyKey
		 * sends nothing.
		 */
		public synchronized void unLoad(M_Hash hash, Module mod)  throws NFException {
			int preVar = getDebug().debugFunc(this,"unLoad",new Object[]{hash, mod});
			Hashtable table = (Hashtable)logtokenids.get(mod);
			M_KeyID key = null;
			if (table != null) {
				key = (M_KeyID) table.remove(hash);
				destroyKey(key);
				// Dropping the empty inner table keeps the outer keys limited to modules that
				// still have cached tokens.
				if (table.isEmpty()) {
					logtokenids.remove(mod);
				}
			}
			getDebug().debugFuncEnd(preVar,this);
		}

		/**
		 * Unloads the cardset's token from each module that has any cached entry.
		 */
		public synchronized void unLoad(M_Hash hash) throws NFException {
			Enumeration it = logtokenids.keys();
			while (it.hasMoreElements()) {
				unLoad(hash, (Module)it.nextElement());
			}
		}

		/**
		 * Prints the token for the cardset on each cached module by calling get, so printing also
		 * revalidates entries and can destroy ones the module no longer reports in state 1; a
		 * module without a valid entry prints "= null".
		 */
		public synchronized void printout(PrintoutContext pc, M_Hash cardsetid) {
			Enumeration it = logtokenids.keys(); 
			while (it.hasMoreElements()) {
				Object key = get(cardsetid, (Module)it.nextElement());
				if (key == null) {
					pc.println("= null");
				} else {
					((M_KeyID)key).printout(pc);
				}
			}
		}
	}; 
	/**
	 * One cache per SecurityWorld, handed out as is by getLogicalTokenCache.
	 */
	private LogicalTokenCache logTokenCache = new LogicalTokenCache();

	// partial cardsets indexed by cardset hash
	private Hashtable partialCardsets = new Hashtable(1);
	/**
	 * Static counter shared by all instances; addOCSID increments it before use, so the first tag
	 * handed out is 1 and later ones keep rising across instances.
	 */
	private static int partialTag = 0;

	/**
	 * Set only by the four-argument constructor; canSaveExistingObjects returns it, and
	 * saveExistingObject refuses to run when it is false.
	 */
	private boolean saveExistingObjects;


	// module array
	private static final Module [] emptyModuleArray= new Module[0];
	/**
	 * Module objects in the order of data.modules; setData updates them by position where it can,
	 * so references callers already hold pick up new data.
	 */
	private Vector modules = new Vector();

	//////////////// Debugging 
	private static Debug dbg = null;

	public static final int NFKM_KNSO = 0;
	public static final int NFKM_KM = 1;
	public static final int NFKM_KRA = 2;
	public static final int NFKM_KP = 3;
	public static final int NFKM_KNV = 4;
	public static final int NFKM_KRTC = 5;
	public static final int NFKM_KFIPS = 6;
	public static final int NFKM_KMC = 7;
	public static final int NFKM_KRE = 8;
	public static final int NFKM_KDSEE = 9;
	public static final int NFKM_KFTO = 10;

	////////////////// Constructors/Finalize
	
	public SecurityWorld(NFConnection _conn, CmdCallBack cb, Debug _dbg, boolean saveExisting) throws NFException {
		// there cannot be any ExistingObjects to save if we've been passed 
		// an NFConnection object on which there is a Client
		// throw an exception in that instance
		if (saveExisting && _conn!=null) {
			// Saving existing objects needs a connection made here from GetInfo's client id, so a
			// passed-in connection is rejected before anything is set up.
			throw new nfkmPreloadedException("To save existing objects NFConnection must be null");
		}

		// GetInfo must exist before the connection, because its saveExistingObjects call yields
		// the client id the new connection may attach to.
		this.gcb = (cb==null) ? new DefaultCallBack() : cb;
		this.gi = new GetInfo(gcb);

		this.saveExistingObjects = saveExisting;
		// A null id leads to a fresh connection below; a non-null one is attached to through a new
		// connection instead.
		M_ClientID cid = gi.saveExistingObjects(saveExisting);

		if (_conn != null) {
			this.conn = _conn;
		} else {
			if (cid != null) {
				// attach to the existing client id
				this.conn = new NFConnection(2);
				this.conn.existingClient(cid);
			} else {
				this.conn = new NFConnection();
			}
		}

		// Debug is static and setDebug ignores null, so an instance built without one keeps
		// whatever an earlier instance set, and only when none was ever set does it fall back to
		// the connection's Debug.
		setDebug(_dbg);
		if (dbg == null) {
			// better set it to something!
			dbg = NFConnection.getDebug();
		}

		int preVar = getDebug().debugFunc(this,"SecurityWorld",new Object[] {_conn,cb,_dbg});
		getDebug().debugFuncEnd(preVar,this);
	}
	/**
	 * Unlike the four-argument constructor, this one takes the connection as given, never asks
	 * GetInfo to save existing objects, and leaves saveExistingObjects false.
	 */
	public SecurityWorld(NFConnection _conn, CmdCallBack _gcb,  Debug _dbg) {
		this.conn = _conn;
		setDebug(_dbg);
		if (dbg == null) {
			// better set it to something!
			dbg = NFConnection.getDebug();
		}
		// Debug is settled before the first trace call so the trace goes to the chosen Debug.
		int preVar = getDebug().debugFunc(this,"SecurityWorld",new Object[] {_conn,_gcb,_dbg});
		this.gcb = (_gcb==null) ? new DefaultCallBack() : _gcb;
		this.gi = new GetInfo(gcb);
		getDebug().debugFuncEnd(preVar,this);
	}
	public SecurityWorld(NFConnection _conn, CmdCallBack _gcb) {
		// Passes no Debug, so the static Debug is left as it is.
		this(_conn,_gcb,null);
	}
	/**
	 * Opens a connection of its own with saving of existing objects turned off.
	 */
	public SecurityWorld(CmdCallBack cb) throws NFException {
		this(null,cb,null,false);
	}
	public SecurityWorld() throws NFException {
		this((CmdCallBack)null);
	}

	/**
	 * Shuts down the GetInfo helper when the object is collected; super.finalize runs even if that
	 * fails.
	 */
	protected void finalize() throws Throwable {
		try {
			int preVar = getDebug().debugFunc(this,"finalize");
			// shut down the GetInfo helper
			 if (gi != null) {
				 gi.shutdown();
			 }
			getDebug().debugFuncEnd(preVar,null);
		}	finally {
			super.finalize();
		}
	}

	/**
	 * Dumps the world info, the connection and callback as hex hash codes, the GetInfo state, then
	 * each cached FIPS key id and token id labelled with the module serial number, and each
	 * partial cardset labelled with its hash.
	 */
	public void printout(PrintoutContext pc)
	{
		pc.pushIndent(".data");
		if (data == null) {
			pc.println("= null");
		} else {
			data.printout(pc);
		}
		pc.popIndent();
		pc.pushIndent(".conn");
		if (conn == null) {
			pc.println("= null");
		} else {
			pc.println("= "+Integer.toHexString(conn.hashCode()));
		}
		pc.popIndent();
		pc.pushIndent(".gi");
		if (gi == null) {
			pc.println("= null");
		} else {
			gi.printout(pc);
		}
		pc.popIndent();
		pc.pushIndent(".gcb");
		if (gcb == null) {
			pc.println("= null");
		} else {
			pc.println("= "+Integer.toHexString(gcb.hashCode()));
		}
		pc.popIndent();

		// get the KeyID cached for each module
		Module mod;
		M_KeyID lt;
		for(Enumeration i = fipskeyids.keys(); i.hasMoreElements(); ) {
			mod = (Module)i.nextElement();
			lt = (M_KeyID)fipskeyids.get(mod);
			pc.pushIndent(".fipskeyid ( module="+mod.getESN()+" )");
			if (lt == null) {
				pc.println("= null");
			} else {
				lt.printout(pc);
			}
			pc.popIndent();
		}
		for(Enumeration i = fipsltids.keys(); i.hasMoreElements(); ) {
			mod = (Module)i.nextElement();
			lt = (M_KeyID)fipsltids.get(mod);
			pc.pushIndent(".fipsltid ( module="+mod.getESN()+" )");
			if (lt == null) {
				pc.println("= null");
			} else {
				lt.printout(pc);
			}
			pc.popIndent();
		}

		M_Hash hash;
		NFKM_PartialCardset pc1;
		for (Enumeration i = partialCardsets.keys(); i.hasMoreElements(); ) {
			hash = (M_Hash)i.nextElement();
			pc1 = (NFKM_PartialCardset)partialCardsets.get(hash);
			pc.pushIndent(".partialCardset ( ocsid="+hash.value+" ) ");
			if (pc1 == null) {
				pc.println("= null");
			} else {
				pc1.printout(pc);
			}
			pc.popIndent();
		}
	}

	////////////// Keep world state up-to-date 

	synchronized void setData(NFKM_WorldInfo _data)
	{
		// Replaces the world info and brings the Module list into line: a shorter new list
		// discards everything and rebuilds, otherwise existing Modules are updated by index and
		// extra ones appended. Example: 2 cached and 3 reported updates modules 0 and 1 and adds a
		// third; 3 cached and 2 reported clears the list and creates 2 new Modules.
		int preVar = getDebug().debugFunc(this,"setData",_data);
		data = _data;
		if (data.modules.length < modules.size()) {
			modules.clear();
		}
		for (int i=0;i<data.modules.length;i++) {
			if (i < modules.size()) {
				((Module)modules.elementAt(i)).setData(data.modules[i]);
			} else {
				modules.add(new Module(data.modules[i],this));
			}
		}

		getDebug().debugFuncEnd(preVar,this,null);
		return;
	}

	/**
	 * Fetches fresh world info, passing the currently registered partial cardsets, or null when
	 * none are registered, and installs the result with setData.
	 */
	public synchronized void update() throws NFException {
		int preVar = getDebug().debugFunc(this,"update");
		try {
			// need to pass in the hash of partialcardsets 
			setData(gi.getWorldInfo(getPartialCardsets()));
			getDebug().debugFuncEnd(preVar,this);
			return;
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	// flag access
	public boolean isStrictFips140() throws NFException
	{
		return isFlagSet(NFKM_WorldInfo_flags.f_StrictFIPS140);
	}
	public boolean isInitialised() throws NFException {
		return isFlagSet(NFKM_WorldInfo_flags.f_Initialized);
	}
	public boolean isRecoveryEnabled() throws NFException{
		return isFlagSet(NFKM_WorldInfo_flags.f_Recovery);
	}
	public boolean isPPRecoveryEnabled() throws NFException{
		return isFlagSet(NFKM_WorldInfo_flags.f_PINRecovery);
	}
	public boolean hasRTCKey() throws NFException{
		return isFlagSet(NFKM_WorldInfo_flags.f_RTC);
	}
	public boolean hasNVRamKey() throws NFException{
		return isFlagSet(NFKM_WorldInfo_flags.f_NVRAM);
	}
	public boolean hasSEEDebugKey() throws NFException{
		return isFlagSet(NFKM_WorldInfo_flags.f_SEEDebug);
	}
	public boolean allowsSeeDebugAlways() throws NFException{
		return isFlagSet(NFKM_WorldInfo_flags.f_SEEDebugForAll);
	}
	public boolean hasFTOKey() throws NFException{
		return isFlagSet(NFKM_WorldInfo_flags.f_ForeignTokenOpen);
	}


	/**
	 * Loads the world info on first use, then requires every bit of the mask to be set: with flags
	 * 0110 in binary, a mask of 0100 gives true but a mask of 1100 gives false.
	 */
	private boolean isFlagSet(long flag) throws NFException
	{
		int preVar = getDebug().debugFunc(this,"isFlagSet",new Long(flag));
		try {
			if (data == null) {
				update();
			}

			boolean ret = ((data.flags&flag) == flag);
			getDebug().debugFuncEnd(preVar,this,new Boolean(ret));
			return ret;
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}

	}

	// set/get funcs	

	public NFConnection getConnection()
	{
		int preVar = getDebug().debugFunc(this,"getConnection");
		getDebug().debugFuncEnd(preVar,null,conn);
		return conn;
	}
	/**
	 * Makes sure the connection has a client before returning it; callers that pass getClient() to
	 * a program rely on this, and newClient throws NFException when no client can be made.
	 */
	NFConnection getCheckedConnection() throws NFException
	{
		int preVar = getDebug().debugFunc(this,"getCheckedConnection");
		getDebug().debugFuncEnd(preVar,null,conn);
		if (conn.getClient() == null) {
			conn.newClient(); // throws NFException if cannot establish new client on conn
		}
		return conn;
	}

	public void setConnection(NFConnection _conn)
	{
		int preVar = getDebug().debugFunc(this,"setConnection",_conn);
		conn = _conn;
		getDebug().debugFuncEnd(preVar,null);
		return;
	}

	public CmdCallBack getCallBack()
	{
		int preVar = getDebug().debugFunc(this,"getCallBack");
		getDebug().debugFuncEnd(preVar,null,gcb);
		return gcb;
	}
	public void setCallBack(CmdCallBack _gcb)
	{
		int preVar = getDebug().debugFunc(this,"setCallBack",_gcb);
		if (_gcb != null) {
			gcb = _gcb;
			// GetInfo holds its own reference to the callback, so it is updated too; a null
			// callback is ignored and the old one kept.
			gi.gcb = _gcb;	// may as well update gi as well
		}
		getDebug().debugFuncEnd(preVar,null);
		return;
	}

	/**
	 * Never returns null: creates a plain Debug on first use if no instance supplied one. Static,
	 * so all instances log to the same Debug.
	 */
	public static Debug getDebug() {
		if (dbg == null) {
			// better set it to something!
			setDebug(new Debug());
		}
		return dbg;
	}
	/**
	 * Null is ignored; each accepted Debug logs the library version at level 1.
	 */
	private static void setDebug(Debug _dbg) {
		if (_dbg == null) {
			return;
		}
		dbg = _dbg;
		dbg.reportDebugMessage(1, "kmjava version = " + kmversion.versionString()); 
	}

	// getInfo conveniance methods

	public NFKM_WorldInfo getData() { 
		// Returns the cached world info without fetching it, so it is null before the first
		// update.
		return data;
	}
	public long getProtectionKeyType()
	{
		// Reads the cached world info directly, so update must already have run.
		return getData().kmtype;
	}
	public long getCipherSuite()
	{
		return getData().suite;
	}

	public Date getCreationDate()
	{
		int preVar = getDebug().debugFunc(this,"getCreationDate");
		// Requires loaded world info; a world info without a creation time gives null.
		Date ret = (data.createtime==null) ? null : data.createtime.d;
		getDebug().debugFuncEnd(preVar,this,ret);
		return ret;
	}

	public Module [] getModules() throws NFException
	{
		int preVar = getDebug().debugFunc(this,"getModules");
		try {
			if (data == null) {
				update();
			}

			// The array is new on each call, but the Module objects in it are the same ones
			// setData keeps updating.
			Module[] ret = (Module[])modules.toArray(emptyModuleArray);
			getDebug().debugFuncEnd(preVar,this,ret);
			return ret;
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	/**
	 * Linear search by module id after loading world info if needed; null when no module matches.
	 */
	public Module getModule(int id) throws NFException
	{
		Module[] mods = getModules();
		for(int i=0;i<mods.length;i++) {
			if (mods[i].getID().value == id) {
				return mods[i];
			}
		}
		return null;
	}

	/**
	 * Same search by serial number compared with equals; null when no module matches.
	 */
	public Module getModule(String ESN) throws NFException
	{
		Module[] mods = getModules();
		for(int i=0;i<mods.length;i++) {
			if (mods[i].getESN().equals(ESN)) {
				return mods[i];
			}
		}
		return null;
	}

	public Key [] listKeys(String name) throws NFException
	{
		int preVar = getDebug().debugFunc(this,"listKeys",name);
		try {
			// Each key identifier from GetInfo is wrapped in a Key bound to this world, in the
			// same order; an empty listing gives an empty array.
			NFKM_KeyIdent[] keyIdents = gi.listKeys(name);
			Key [] ret = new Key[keyIdents.length];
			for(int i=0;i<keyIdents.length;i++) {
				ret[i] = new Key(keyIdents[i],this);
			}
			getDebug().debugFuncEnd(preVar,null,ret);
			return ret;
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	public Key [] getKeysSummary(String appname, String ident) throws NFException 
	{
		int preVar = getDebug().debugFunc(this,"getKeysSummary",new Object[]{appname, ident});
		try {
			// Summary form: keys are fetched with summary set, so the Key objects are built
			// without cached ACLs.
			Key [] ret = _getKeys(appname, ident, true);
			getDebug().debugFuncEnd(preVar,null,ret);
			return ret;
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}
	public Key [] getKeys(String appname, String ident) throws NFException 
	{
		int preVar = getDebug().debugFunc(this,"getKeys",new Object[]{appname, ident});
		try {
			Key [] ret = _getKeys(appname, ident, false);
			getDebug().debugFuncEnd(preVar,null,ret);
			return ret;
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	public Key getKey(String appname, String ident) throws NFException 
	{
		// Null appname or ident returns null without any query; zero matches returns null, and
		// more than one match is treated as a broken rule and throws RuntimeException.
		if (appname==null || ident == null) {
			return null;
		}
		Key [] ks = getKeys(appname,ident);
		if (ks.length == 0) {
			return null;
		} else if (ks.length > 1) {
			throw new RuntimeException("ASSERT: more than one key with appname "+appname+"ident "+ident+" returned from getKeys");
		} else {
			return ks[0];
		}
	}

	// summary determines whether we also want to get the ACL as well - could 
	// be used to have faster enumeration
	private Key [] _getKeys(String appname, String ident, boolean summary) throws NFException 
	{
		NFKM_Key []nfkey = gi.getKeys(appname,ident,summary);
		Key [] ret = new Key[nfkey.length];
		for (int i=0;i<nfkey.length;i++) {
			// The third argument is the inverse of summary, so full fetches ask Key to keep the
			// ACLs that came with them.
			ret[i] = new Key(nfkey[i],this,(!summary));	// always acacheing the ACLs if we can
		}
		return ret;
	}

	// duplicates getKeys
	public SoftCard [] getSoftCards(NFKM_SoftCardIdent cardident) throws NFException
	{
		int preVar = getDebug().debugFunc(this,"getSoftCards",cardident);
		try {
			// Each NFKM_SoftCard from GetInfo becomes a SoftCard bound to this world, in the same
			// order; the no-argument overload passes a null ident through unchanged.
			NFKM_SoftCard [] nfks = gi.getSoftCards(cardident);
			SoftCard [] ret = new SoftCard[nfks.length];
			for(int i=0;i<nfks.length;i++) {
				ret[i] = new SoftCard(nfks[i],this);
			}
			getDebug().debugFuncEnd(preVar,null,ret);
			return ret;
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	public SoftCard [] getSoftCards() throws NFException
	{
		return getSoftCards((NFKM_SoftCardIdent)null);
	}

	// cardsets - again, there's a lot of duplication between getKeys & getSoftCards
	public CardSet [] getCardSets(NFKM_CardSetIdent cardSetIdent) throws NFException
	{
		int preVar = getDebug().debugFunc(this,"getCardSets",cardSetIdent);
		try {
			// Each NFKM_CardSet from GetInfo becomes a CardSet bound to this world, in the same
			// order.
			NFKM_CardSet [] nfksets = gi.getCardSets(cardSetIdent);
			CardSet [] ret = new CardSet[nfksets.length];
			for(int i=0;i<nfksets.length;i++) {
				ret[i] = new CardSet(nfksets[i],this);
			}
			getDebug().debugFuncEnd(preVar,null,ret);
			return ret;
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	// returns the cardset with the given name, or null if there is none
	public CardSet getCardSet(String name) throws NFException
	{	
		int preVar = getDebug().debugFunc(this,"getCardSet",name);
		CardSet ret = null;
		try {
			// Fetches cardsets with a null ident and returns the first whose name equals name, or
			// null; name must not be null because equals is called on it.
			NFKM_CardSet [] nfksets = gi.getCardSets(null);
			for(int i=0;i<nfksets.length;i++) {
				if (name.equals(nfksets[i].name.s)) {
					ret = new CardSet(nfksets[i],this);
					break;
				}
			}
			getDebug().debugFuncEnd(preVar,null,ret);
			return ret;
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	////////////////////////////////////////////////// NFKM-specific FNs
	
	// delegation certificate for the given algorithm tag
	public M_Certificate getDelegationCertificate(int algTag) throws NFException {
		int preVar = getDebug().debugFunc(this,"getDelegationCertificate",new Integer(algTag));
		try {
			// Delegation certificate for the given algorithm tag, fetched through GetInfo;
			// failures are traced and rethrown.
			M_Certificate ret = gi.getDelgCert(algTag);
			getDebug().debugFuncEnd(preVar,null,ret);
			return ret;
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}
	// FIPS certs with fipsauth object
	// fips auth is done on a per-module basis
	public M_CertificateList getFipsCertificate(Module mod) throws NFException {
		// Return null if not fips140 authorised
		int preVar = getDebug().debugFunc(this,"getFipsCertificate");
		try {
			// A null key here, when FIPS auth was never loaded for the module or is no longer
			// valid there, makes the method return null.
			M_KeyID fipskeyid = getFipsAuth(mod);
			M_CertificateList ret = null;
			if (fipskeyid != null) {
				// First certificate is signed by the FIPS auth key and identified by that key's
				// hash, read back with GetKeyInfo; the second slot holds the delegation
				// certificate for tag 150.
				M_Certificate cert = new M_Certificate(getKeyHash(fipskeyid),1,new M_CertType_CertBody_SigningKey(fipskeyid));
				ret = new M_CertificateList(new M_Certificate[2]); //MUST have 2 in it.
				ret.certs[0] = cert;
				ret.certs[1] = getDelegationCertificate(150);
			}
			getDebug().debugFuncEnd(preVar,null,ret);
			return ret;
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	/**
	 * Sends GetKeyInfo through transact, which throws on a non-zero status, and returns the key's
	 * hash from the reply.
	 */
	M_KeyHash getKeyHash ( M_KeyID idKey ) throws NFException {
		// GetKeyInfo command
		M_Reply reply = transact(new M_Command(13L,0, new M_Cmd_Args_GetKeyInfo(idKey)));
		M_Cmd_Reply_GetKeyInfo rep = (M_Cmd_Reply_GetKeyInfo)reply.reply; 
		return rep.hash;
	}

	//////////////////////////////////////////////// Global Key management
	public AdminKeys loadAdminKeys(Slot slot, int [] indices, CmdCallBack cb) throws NFException
	{
		int preVar = getDebug().debugFunc(this,"loadAdminKeys",indices);
		try {
			if (cb==null) {
				cb = gcb;
			}
			// The program object is kept inside the returned AdminKeys, because unLoadAdminKeys
			// releases the keys by stopping that same program.
			LoadAdminKeys prog = new LoadAdminKeys(cb,slot);
			M_KeyID[] keys = prog.go(indices,getCheckedConnection().getClient());
			AdminKeys ret = new AdminKeys(prog,indices,keys);
			getDebug().debugFuncEnd(preVar,null,ret);
			return ret;
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}
	public AdminKeys loadAdminKeys(Slot slot, int [] indices) throws NFException
	{
		return loadAdminKeys(slot,indices,null);
	}

	public void unLoadAdminKeys(AdminKeys ak) throws NFException
	{
		int preVar = getDebug().debugFunc(this,"unLoadAdminKeys",ak);
		try {
			// Stops the program object captured by loadAdminKeys.
			ak.prog.stop("");
			getDebug().debugFuncEnd(preVar,null);
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	/////////////////////////////////////// Creation/Update

	// initialise - using defaults
	public void initialise(Module moduleWhichSupportsMech, SWInitialiseParams p, CmdCallBack cb) throws NFException
	{
		initialise(moduleWhichSupportsMech, p, null, cb);
	}
	public void initialise(Module moduleWhichSupportsMech, SWInitialiseParams p) throws NFException
	{
		initialise(moduleWhichSupportsMech, p, null, null);
	}

	// initialise - using MInitialiseParams
	public void initialise(Module moduleWhichSupportsMech, SWInitialiseParams p, MInitialiseParams q, CmdCallBack cb) throws NFException
	{
		int preVar = getDebug().debugFunc(this,"initialise",new Object[] {moduleWhichSupportsMech, p, q, cb});
		try {
			// we don't care what slot number we use.  Only use it to get the
			// mech for the M_Command function.
			Slot slot = new Slot(new M_SlotID(0),null,moduleWhichSupportsMech);
			InitSW prog = new InitSW((cb==null) ? gcb : cb,slot);
			prog.go(p,q);
			// Refreshes the cached world info so flags and modules describe the newly initialised
			// world.
			update();
			getDebug().debugFuncEnd(preVar,this);
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}
	public void initialise(Module moduleWhichSupportsMech, SWInitialiseParams p, MInitialiseParams q) throws NFException
	{
		initialise(moduleWhichSupportsMech, p, q, null);
	}

	public void initialise(Module moduleWhichSupportsMech, int neededToLoad, int maxAdmins, boolean useNVRAM, boolean useRTC, CmdCallBack cb) throws NFException
	{
		// Delegates with an empty world name.
		initialise(moduleWhichSupportsMech, neededToLoad, maxAdmins, useNVRAM, useRTC, "", cb);
	}
	public void initialise(Module moduleWhichSupportsMech, int neededToLoad, int maxAdmins, boolean useNVRAM, boolean useRTC) throws NFException
	{
		initialise(moduleWhichSupportsMech, neededToLoad, maxAdmins, useNVRAM, useRTC, "", null);
	}
	private void initialise(Module moduleWhichSupportsMech, int neededToLoad, int maxAdmins, boolean useNVRAM, boolean useRTC, String name, CmdCallBack cb) throws NFException
	{
		int preVar = getDebug().debugFunc(this,"initialise",new Object[] {moduleWhichSupportsMech, new Integer(neededToLoad), new Integer(maxAdmins),  new Boolean(useNVRAM), new Boolean(useRTC), name, cb});
		try { 
			// we don't care what slot number we use.  Only use it to get the
			// mech for the M_Command function.
			Slot slot = new Slot(new M_SlotID(0),null,moduleWhichSupportsMech);
			InitSW prog = new InitSW((cb==null) ? gcb : cb,slot);
			prog.go(neededToLoad,maxAdmins,useNVRAM,useRTC,name);
			// Refreshes the cached world info so flags and modules describe the newly initialised
			// world.
			update();
			getDebug().debugFuncEnd(preVar,this);
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	public void replaceAdminCardSet(Slot slot, CmdCallBack cb) throws NFException
	{
		// assumes current data is up to date
		if (data==null) {
			update();
		}
		// Reuses the current admin cardset's k and n from the world info, so the replacement keeps
		// the same quorum; world info that is already loaded is used as it is.
		replaceAdminCardSet(slot, (int)data.acs_k.value, (int)data.acs_n.value, cb);
	}
	public void replaceAdminCardSet(Slot slot) throws NFException
	{
		// assumes current data is up to date
		if (data==null) {
			update();
		}
		replaceAdminCardSet(slot, (int)data.acs_k.value, (int)data.acs_n.value, null);
	}
	private void replaceAdminCardSet(Slot slot, int neededToLoad, int maxAdmins, CmdCallBack cb) throws NFException
	{
		int preVar = getDebug().debugFunc(this,"replaceAdminCardSet",new Object[] {slot, new Integer(neededToLoad), new Integer(maxAdmins)});
		try { 
			// Runs ReplaceACS with the given quorum; the cached world info is not refreshed by
			// this method.
			ReplaceACS prog = new ReplaceACS((cb==null) ? gcb : cb,slot);
			prog.go(neededToLoad,maxAdmins);
			getDebug().debugFuncEnd(preVar,null);
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}



	public String erase() throws NFException
	{
		// Uses the shared callback; the world info is refreshed after the program runs, and the
		// program's result string is returned.
		EraseSW prog = new EraseSW(gcb);
		String ret = prog.go();
		update();
		return ret;
	}


	// create OCss
	public CardSet createCardSet(Slot slot, int k, int n, boolean acs, int maxpins, boolean forceStdPIN, boolean useRTC, String name, CmdCallBack cb) throws NFException 
	{
		int preVar = getDebug().debugFunc(this,"createCardSet",new Object[]{slot, new Integer(k), new Integer(n), new Boolean(acs), new Integer(maxpins), new Boolean(forceStdPIN), new Boolean(useRTC), name});
		try {
			Module mod = slot.getModule();

			CreateOCS prog = new CreateOCS((cb==null) ? gcb : cb, slot);
			// The module's FIPS auth key and FIPS logical token are passed along; both are null
			// when FIPS auth is not loaded for that module.
			NFKM_CardSetIdent cardSetIdent = prog.go(k, n, acs, maxpins, forceStdPIN, useRTC, name, getCheckedConnection().getClient(), getFipsAuth(mod), getFipsLT(mod));
			CardSet set = new CardSet(cardSetIdent,this);
			getDebug().debugFuncEnd(preVar,null,set);
			return set;
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}
	public CardSet createCardSet(Slot slot, int k, int n, boolean acs, int maxpins, boolean forceStdPIN, boolean useRTC, String name) throws NFException 
	{
		return createCardSet(slot, k, n, acs, maxpins, forceStdPIN, useRTC, name, null);
	}
	public CardSet createCardSet(Slot slot, int k, int n, boolean acs, int maxpins, String name, CmdCallBack cb) throws NFException 
	{
		// Short forms force the standard pass phrase when pass-phrase recovery is enabled, which
		// may fetch world info, and never use the RTC.
		return createCardSet(slot, k, n, acs, maxpins, isPPRecoveryEnabled(), false, name, cb);
	}
	public CardSet createCardSet(Slot slot, int k, int n, boolean acs, int maxpins, String name) throws NFException 
	{
		return createCardSet(slot, k, n, acs, maxpins, isPPRecoveryEnabled(), false, name, null);
	}

	/////////////////////////////////////////// Module management

	public void changePP(Slot slot, CmdCallBack cb) throws NFException
	{
		int preVar =  getDebug().debugFunc(this,"changePP",slot);
		try {
			ChangePP prog = new ChangePP((cb==null) ? gcb : cb);
			// The card is addressed by the module serial number, the slot id and the slot IC.
			prog.go(null, (slot.getModule()).getESN(), slot.getID(), slot.getIC());
			getDebug().debugFuncEnd(preVar,null);
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}

	}
	public void changePP(Slot slot) throws NFException
	{
		changePP(slot,null);
	}

	public void checkPP(Slot slot, CmdCallBack cb) throws NFException
	{
		int preVar =  getDebug().debugFunc(this,"checkPP",slot);
		try {
			CheckPP prog = new CheckPP((cb==null) ? gcb : cb);
			prog.go(null, (slot.getModule()).getESN(), slot.getID(), slot.getIC());
			getDebug().debugFuncEnd(preVar,null);
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}
	public void checkPP(Slot slot) throws NFException
	{
		checkPP(slot,null);
	}

	/**
	 * Use this function to check an integrity key (IK) on a card without 
	 * prompting the user for the pass phrase.
	 */
	public void checkPPFast(Slot slot, CmdCallBack cb) throws NFException
	{
		int preVar =  getDebug().debugFunc(this,"checkPPFast",slot);
		try {
			// Unlike checkPP, no program object is made, and cb goes to GetInfo as passed, without
			// falling back to gcb.
			gi.checkPP(null, (slot.getModule()).getESN(), slot.getID(), slot.getIC(), cb);
			getDebug().debugFuncEnd(preVar,null);
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	public void checkPPFast(Slot slot) throws NFException
	{
		checkPPFast(slot,null);
	}

	public void recoverPPs(Slot slot, CmdCallBack cb) throws NFException
	{
		recoverPP(slot, cb, true);
	}
	public void recoverPPs(Slot slot) throws NFException
	{
		recoverPP(slot, null, true);
	}
	public void recoverPP(Slot slot, CmdCallBack cb) throws NFException
	{
		recoverPP(slot, cb, false);
	}
	public void recoverPP(Slot slot) throws NFException
	{
		recoverPP(slot, null, false);
	}
	private void recoverPP(Slot slot, CmdCallBack cb, boolean doAll) throws NFException
	{
		int preVar =  getDebug().debugFunc(this,"recoverPP",slot);
		try {
			RecoverPP prog = new RecoverPP((cb==null) ? gcb : cb, slot);
			// doAll is true when called through the recoverPPs overloads and false through
			// recoverPP.
			prog.go(doAll);
			getDebug().debugFuncEnd(preVar,null);
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}
	
	public void recoverSoftCardPP(CmdCallBack cb, Module mod, SoftCard sc) throws NFException 
	{
		// Uses the callback as given, with no gcb fallback; the trace records the module's first
		// slot, so mod must have at least one slot.
		int preVar =  getDebug().debugFunc(this,"recoverSoftCardPP",mod.getSlots()[0]);
		try {
			RecoverSoftCardPP prog = new RecoverSoftCardPP(cb, mod, sc.getID());
			prog.go();
			getDebug().debugFuncEnd(preVar,null);
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	public void eraseCard(Slot slot) throws NFException
	{
		int preVar = getDebug().debugFunc(this,"eraseCard",slot);
		try {
			Module mod = slot.getModule();

			EraseC prog = new EraseC(gcb);
			// Always uses the shared callback and a checked client, and passes the module's FIPS
			// auth key and token, which are null when not loaded.
			prog.go(null,slot.getModule().getESN(), slot.getID(), slot.getIC(), 
					getCheckedConnection().getClient(), getFipsAuth(mod), getFipsLT(mod));
			getDebug().debugFuncEnd(preVar,null);
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	/////////////////////////////////////////// Key management

	public KeyGenerator getKeyGenerator()
	{
		int preVar = getDebug().debugFunc(this,"getKeyGenerator");
		KeyGenerator ret = new KeyGenerator(this);
		getDebug().debugFuncEnd(preVar,null,ret);
		return ret;
	}

	public AppKeyGenerator getAppKeyGenerator(String name)  throws NFException 
	{
		int preVar = getDebug().debugFunc(this,"getAppKeyGenerator");
		AppKeyGenerator ret = getFromAppName(getAppKeyGenerators(),name);
		getDebug().debugFuncEnd(preVar,null,ret);
		return ret;
	}

	public AppKeyGenerator getAppKeyImporter(String name) throws NFException
	{
		int preVar = getDebug().debugFunc(this,"getAppKeyImporter");
		AppKeyGenerator ret = getFromAppName(getAppKeyImporters(),name);
		getDebug().debugFuncEnd(preVar,null,ret);
		return ret;
	}

	AppKeyGenerator getFromAppName(AppKeyGenerator [] provisionedapps, String name) {
		AppKeyGenerator ret = null;
		int i=0;
		// The first generator whose app name equals name wins; the index reaching the array length
		// means no match, which gives null.
		for(;i<provisionedapps.length;i++) {
			if (provisionedapps[i].getAppName().equals(name)) {
				break;
			}
		}
		if (i == provisionedapps.length) {
			ret = null;
		} else {
			ret = provisionedapps[i];
		}
		return ret;
	}

	public AppKeyGenerator [] getAppKeyGenerators() throws NFException
	{
		int preVar = getDebug().debugFunc(this,"getAppKeyGenerators");
		// Runs GenKeyApps anew on each call; false lists generators, while the importer methods
		// pass true.
		AppKeyGenerator [] ret = new GenKeyApps(this,gcb).go(false);
		getDebug().debugFuncEnd(preVar,null,ret);
		return ret;
	}

	// Return AppKeyGenerators for keys on this module only
	private AppKeyGenerator [] getAppKeyGenerators(int HardID) throws NFException
	{
		int preVar = getDebug().debugFunc(this,"getAppKeyGenerators");
		// Same listing limited to the module with this hardware id.
		AppKeyGenerator [] ret = new GenKeyApps(this,gcb).go(false, HardID);
		getDebug().debugFuncEnd(preVar,null,ret);
		return ret;
	}

	// Return AppKeyGenerators for keys on this module only
	public AppKeyGenerator [] getAppKeyGenerators(Module mod) throws NFException
	{
		// Converts the module's id to int for the private overload.
		return getAppKeyGenerators((int)mod.getID().value);
	}

	public AppKeyGenerator [] getAppKeyImporters() throws NFException
	{
		int preVar = getDebug().debugFunc(this,"getAppKeyImporters");
		AppKeyGenerator [] ret = new GenKeyApps(this,gcb).go(true);
		getDebug().debugFuncEnd(preVar,null,ret);
		return ret;
	}

	// Return AppKeyGenerators for keys on this module only
	private AppKeyGenerator [] getAppKeyImporters(int HardID) throws NFException
	{
		int preVar = getDebug().debugFunc(this,"getAppKeyGenerators");
		AppKeyGenerator [] ret = new GenKeyApps(this,gcb).go(true, HardID);
		getDebug().debugFuncEnd(preVar,null,ret);
		return ret;
	}

	// Return AppKeyGenerators for keys on this module only
	public AppKeyGenerator [] getAppKeyImporters(Module mod) throws NFException
	{
		return getAppKeyImporters((int)mod.getID().value);
	}

	/////////////////////////////////////////////// FIPS authentication
	public void loadFipsAuth(Slot slot) throws NFException
	{
		int preVar = getDebug().debugFunc(this,"loadFipsAuth",slot);
		try {
			Module mod = slot.getModule();
			// Only runs in a strict FIPS 140 world and only when no valid auth key is cached for
			// the module; otherwise the call does nothing.
			if (isStrictFips140() && (getFipsAuth(mod) == null)) {
				LoadFipsAuth prog = new LoadFipsAuth(gcb);
				prog.go(null,(mod).getESN(), slot.getID(), slot.getIC(), 
						getCheckedConnection().getClient());
				// A zero key id from the program means nothing was loaded, so neither table is
				// touched.
				if (prog.fipskeyid.value != 0) {
					// we were successful, so cache the keyid
					// it's now cached and ready to go.
					fipskeyids.put(mod,prog.fipskeyid);
					fipsltids.put(mod,prog.fipsltid);
				}
			}
			getDebug().debugFuncEnd(preVar,this);
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	public void unLoadFipsAuth(Module mod) throws NFException 
	{
		int preVar = getDebug().debugFunc(this,"unLoad",mod);
		try {
			// Removes both cached ids for the module and destroys them; a missing id comes back
			// null and destroyKey skips it.
			destroyKey((M_KeyID) fipskeyids.remove(mod));
			destroyKey((M_KeyID) fipsltids.remove(mod));
			getDebug().debugFuncEnd(preVar,this);
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	public void unLoadFipsAuth() throws NFException 
	{
		// Visits each module with a cached auth key; a module with only a cached token id is not
		// visited.
		Enumeration it = fipskeyids.keys();
		while (it.hasMoreElements()) {
			unLoadFipsAuth((Module) it.nextElement());
		}
	}

	/**
	 * Fills the auth key cache from the preloaded objects listed in world info under the FIPS
	 * hash, then checks the key with GetKeyInfo, which tolerates failure so its reply status can
	 * be tested.
	 */
	void checkFipsAuth(Module mod) throws NFException {
		// check if fips auth key is cached
		M_KeyID keyid = (M_KeyID)fipskeyids.get(mod);
		if (keyid == null) {
			keyid = checkExistingObjects(data.hkfips,mod.getID());
			if (keyid != null) {
				fipskeyids.put(mod,keyid);
			}
		}

		// check if the fips auth key is valid (not removed)
		if (keyid != null) {
			// A non-zero status means the key is no longer usable. Removing the auth key first
			// leaves unLoadFipsAuth with null for it, so only the cached FIPS logical token, if
			// any, is destroyed.
			if (getKeyInfo(keyid).status != 0) {
				// it's gone! 
				fipskeyids.remove(mod);
				unLoadFipsAuth(mod);
			}
		}
	}

	public M_KeyID getFipsAuth(Module mod) throws NFException 
	{
		int preVar =  getDebug().debugFunc(this,"getFipsAuth");
		// Validates the cache before reading it, so a key the module no longer holds comes back as
		// null.
		checkFipsAuth(mod);
		M_KeyID loadfipsauth = (M_KeyID)fipskeyids.get(mod);
		getDebug().debugFuncEnd(preVar,null,loadfipsauth);
		return loadfipsauth;		
	}

	public M_KeyID getFipsLT(Module mod) throws NFException 
	{
		int preVar =  getDebug().debugFunc(this,"getFipsLT");
		// Runs the same check, which may clear the token when the auth key is gone.
		checkFipsAuth(mod);
		M_KeyID fipsltid = (M_KeyID)fipsltids.get(mod);
		getDebug().debugFuncEnd(preVar,null,fipsltid);
		return fipsltid;		
	}

	///////////////////////////////////// Save Existing objects
	public void saveExistingObject(Module mod, M_Hash cardsetid, M_KeyID keyid) throws NFException
	{
		int preVar = getDebug().debugFunc(this,"saveExistingObject",mod);
		// Requires the world to have been built with saveExisting set; otherwise
		// nfkmPreloadedException is thrown before GetInfo is asked to record the key for the
		// cardset on the module.
		if (!canSaveExistingObjects()) {
			throw new nfkmPreloadedException("Cannot save existing key object.");
		}

		try {
			gi.saveExistingObject(null,mod.getESN(), cardsetid, keyid);
			getDebug().debugFuncEnd(preVar,null);
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	///////////////////////////////////////////// Internal routines

	M_Reply transact(M_Command cmd) throws NFException {
		return transact(cmd,false);
	}
	M_Reply transact(M_Command cmd, boolean allowfailure) throws NFException {
		int preVar = getDebug().debugFunc(this,"transact",cmd);
		try {
			M_Reply reply = conn.transact(cmd);
			// With allowfailure false, any non-zero reply status becomes nfkmTransactException
			// carrying the error text; with true, the reply is returned for the caller to inspect.
			if ((reply.status != 0) && (allowfailure == false)) {
				throw new nfkmTransactException("Error in transact: "+NFUtils.errorString(reply.status, reply.errorinfo));
			}
			getDebug().debugFuncEnd(preVar,null,reply);
			return reply;
		} catch (NFException e) {
			getDebug().debugFuncException(preVar,e);
			throw e;
		}
	}

	// destroys the key on the module; null key ids are ignored
	void destroyKey(M_KeyID keyid) throws NFException
	{
		// A null id is ignored, so callers can pass the result of Hashtable.remove directly.
		if (keyid != null) {
			M_Command command = new M_Command();
			M_Cmd_Args_Destroy dargs = new M_Cmd_Args_Destroy(); 
			command.cmd = 14L; // Destroy
			command.args = dargs;
			dargs.key = keyid;
			transact(command);
		}
	}

	M_Reply getKeyInfo(M_KeyID keyid) throws NFException
	{
		M_Command command = new M_Command();
		command.cmd = 13L; // GetKeyInfo
		M_Cmd_Args_GetKeyInfo  gargs = new M_Cmd_Args_GetKeyInfo(); 
		command.args = gargs;
		gargs.key = keyid;
		// Tolerates failure so checkFipsAuth can read the status instead of catching an exception.
		return transact(command,true);
	}

	NFKM_CardSetIdent getCardsetid(CardSet oc) throws NFException {
		return (oc==null)? null : oc.getID();
	}

	M_KeyID getLogtokenid(CardSet oc, Module mod) throws NFException 
	{
		// No cardset means no token, and null is returned; a cardset with no token on this module
		// raises nfkmNotLoadedException.
		if (oc == null) {
			return null;
		}
		M_KeyID keyid = oc.getLogicalTokenID(mod);
		if (keyid == null) {
			throw new nfkmNotLoadedException("The cardset supplied to Key.load is not loaded.");
		}
		return keyid;
	}


	// returns the partial cardsets, or null if there are none
	NFKM_PartialCardsets getPartialCardsets() {
		int preVar = getDebug().debugFunc(this,"getPartialCardsets");
		NFKM_PartialCardsets ret = null;
		// Null rather than an empty set when nothing is registered; otherwise a new array of every
		// registered partial cardset in Hashtable order.
		if (!partialCardsets.isEmpty()) {
			ret = new NFKM_PartialCardsets();
			ret.pcs = (NFKM_PartialCardset [])partialCardsets.values().toArray(new NFKM_PartialCardset [0]);
		}
		getDebug().debugFuncEnd(preVar,this,ret);
		return ret;
	}

	M_Word addOCSID(M_Hash cardsetid) {
		int preVar = getDebug().debugFunc(this,"addOCSID",cardsetid);
		NFKM_PartialCardset set;
		// Each cardset hash may be registered only once; a repeat throws RuntimeException.
		if (partialCardsets.containsKey(cardsetid)) {
			throw new RuntimeException("Cardset hash already in the partial cardset hashtable.");
		}
		// The static counter is incremented first: the first registration in the process gets tag
		// 1, the next gets 2.
		partialTag++;
		set = new NFKM_PartialCardset();
		set.tag = new M_Word();
		set.h = cardsetid;
		set.tag.value = partialTag;
		partialCardsets.put(cardsetid, set);
		getDebug().debugFuncEnd(preVar,this,set.tag);
		return set.tag;
	}

	void removeOCSID(M_Hash cardsetid) {
		int preVar = getDebug().debugFunc(this,"removeOCSID",cardsetid);
		// Removing a hash that was never added, or was already removed, throws RuntimeException.
		if (partialCardsets.remove(cardsetid)==null) {
			throw new RuntimeException("Cardset hash not present in the  partial cardset hashtable.");
		}
		getDebug().debugFuncEnd(preVar,this);
	}

	M_KeyID checkExistingObjects(M_Hash cardsetid, M_ModuleID module) {
		int preVar = getDebug().debugFunc(this,"checkExistingObjects",new Object[] {cardsetid, module});
		M_KeyID ret = null;
		int i;
		// Linear scan of the preloaded objects in the world info; the first entry matching both
		// module and hash gives its key id, otherwise null. The world info must be loaded.
		for (i=0;i<data.existingobjects.length;i++) {
			if (data.existingobjects[i].module.equals(module) && 
					data.existingobjects[i].hash.equals(cardsetid))  {

				// get the M_KeyID associated with this module && cardsetid
				ret = data.existingobjects[i].id;
				getDebug().debugFuncEnd(preVar,this,ret);
				return ret;
			}
		}
		getDebug().debugFuncEnd(preVar,this,ret);
		return ret;
	}

	boolean canSaveExistingObjects() {
		int preVar = getDebug().debugFunc(this,"canSaveExistingObjects");
		getDebug().debugFuncEnd(preVar,this,new Boolean(saveExistingObjects));
		return saveExistingObjects;
	}

	long getLogicalTokenState(M_KeyID keyid) throws NFException {
		M_Command command = new M_Command();
		command.cmd = 63L; // GetLogicalTokenInfo
		M_Cmd_Args_GetLogicalTokenInfo  gargs = new M_Cmd_Args_GetLogicalTokenInfo(); 
		command.args = gargs;
		gargs.idkt = keyid;
		// Sent with transact, so a failing reply throws instead of returning a state.
		M_Reply reply = transact(command);
		M_Cmd_Reply_GetLogicalTokenInfo rep = (M_Cmd_Reply_GetLogicalTokenInfo)reply.reply; 
		return rep.state;
	}

	public LogicalTokenCache getLogicalTokenCache() {
		// Returns this world's own cache rather than a copy.
		return logTokenCache;
	}

}
