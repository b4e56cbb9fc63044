/*
 * Registers hardware-backed algorithm implementations as a JCA provider, and supplies static
 * helpers that the key classes use to reach the security world on the HSM. The constructor reads
 * system properties and, through decideEnabled and the forced on/off lists, decides which
 * algorithm entries go into the provider table. The static helpers create one SecurityWorld, key
 * generator, random source and usable-module array on first use and keep them in static fields.
 * They read the protect, module, slot and seeintegname properties to choose where new keys are
 * made and how they are protected. generateKey ties these together: it picks a module, a
 * protection object and an optional seeinteg key, creates or imports the key, and then fetches the
 * key's hash with a GetKeyInfo command.
 */
package com.solrilor.provider.km;

import com.solrilor.km.marshall.NFKM_SoftCardIdent;
import com.solrilor.km.nfkm.CardSet;
import com.solrilor.km.nfkm.Key;
import com.solrilor.km.nfkm.KeyGenerator;
import com.solrilor.km.nfkm.Module;
import com.solrilor.km.nfkm.SecurityWorld;
import com.solrilor.km.nfkm.Slot;
import com.solrilor.km.nfkm.SoftCard;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_CertificateList;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfo;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyGenParams;
import com.solrilor.provider.FirmwareAutodetect;
import com.solrilor.provider.Utils;
import com.solrilor.provider.VersionNumber;
import com.solrilor.provider.jcecspversion;
import com.solrilor.provider.nCBadStateException;
import com.solrilor.provider.nCCommunicationException;
import com.solrilor.provider.nCRuntimeException;

import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * The solriLor Secure Key Management provider.
 */
public final class solriLorKM extends Provider {
  /** @serial */
  private static final long serialVersionUID = 8396580504082935667L;
  /**
   * Passed to the Provider constructor as the description, together with the provider name and
   * jcecspversion.version().
   */
  private static final String INFO = "solriLor Secure Key Management";

  /**
   * A singleton random number generator (RNG) which can be used from
   *  within the API.
   */
  private static SecureRandom random = null;

  /**
   * A singleton security world interface.
   */
  private static SecurityWorld sw = null;

  /**
   * A singleton key generator for the security world.
   */
  private static KeyGenerator keyg = null;

  /**
   * The usable modules.
   */
  private static Module[] modules = null;

  /**
   * The protection string we are using (should be cardset, softcard or module).
   */
  private static String protect = null;

  /**
   * The ident of the softcard to be used when protecting keys with a softcard.
   */
  private static String softcardIdString = "";

  /**
   * Returns a byte array from a hex string
   * @param hex hex string converted to a byte array
   * @returns byte[] containing the decoded bytes
   */
  protected static byte[] hex2Bin(String hex) 
  throws NumberFormatException {
    // Each helper here opens a debug trace with debugFunc. It passes the returned handle df to
    // debugFuncEnd on success, or to debugFuncException just before throwing, so every trace entry
    // has a matching exit.
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "hex2Bin", hex);

    final int len = hex.length();
    // Each output byte takes two hex characters, so integer division rounds an odd-length input
    // down and its last character is never read. For example, "abc" gives one byte, taken from
    // "ab".
    final byte[] result = new byte[len / 2];

    for (int n = 0; n < len / 2; n++) {
      // Byte n comes from characters 2n and 2n+1 read in base 16. For "0aff", n=0 gives 0x0a and
      // n=1 gives 255, which the cast stores as -1. A non-hex pair makes parseInt throw
      // NumberFormatException, which getSoftCard reports as a KMNoSuchKeyException.
      result[n] = (byte)(Integer.parseInt(hex.substring(2 * n, 2 * n + 2), 16));
    }

    Utils.getDebug().debugFuncEnd(df, solriLorKM.class, result);
    return result;
  }

  /**
   * Returns a String with the desired type of protection to be used
   * when creating keys. The type of protection is specified with the
   * "protect" property. Valid options are "cardset" (the default),
   * "softcard" or "module".
   * @returns valid protect strings are softcard, cardset and module.
   */
  protected static String getProtect() {
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "getProtect");
    
    // The property is read only on the first call, and the normalised result stays in the static
    // field. Later changes to the "protect" system property are therefore ignored for the life of
    // the class.
    if (protect == null) {
      protect = System.getProperty("protect");
      if (protect == null) {
          // An absent property falls back to card set protection.
          protect = "cardset";
      } else if (protect.startsWith("softcard")) {
          try {
              // Any value that starts with "softcard" counts, and the first nine characters are
              // dropped whatever the ninth one is, so "softcard:0123" and "softcard=0123" both
              // give the ident "0123". The bare word "softcard" has only eight characters, so
              // substring throws; the exception is swallowed and softcardIdString keeps its
              // previous value.
              softcardIdString = protect.substring(9);
          } catch (IndexOutOfBoundsException e) {}
          // The stored mode is cut down to exactly "softcard", so the equals test in protSoftCard
          // matches whatever ident suffix was given.
          protect = "softcard";
      } else if (!protect.equals("module")) {
          // The match is case-sensitive. Anything that is neither a softcard form nor exactly
          // "module", such as "Module" or "cards", quietly becomes card set protection.
          protect = "cardset";
      }
    }

    Utils.getDebug().debugFuncEnd(df, solriLorKM.class, protect);
    return protect;
  }

  /**
   * Tells the caller whether keys shall be protected by a cardset.
   * @returns true if keys are protected by a cardset, 
   * false otherwise.
   **/
  protected static boolean protCardSet() {
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "protCardSet");

    // On first use this triggers the parse in getProtect, which also sets softcardIdString as a
    // side effect.
    final boolean ret = getProtect().equals("cardset");

    Utils.getDebug().debugFuncEnd(df, solriLorKM.class, new Boolean(ret));
    return ret;
  }

  /**
   * Tells the caller whether keys shall be protected by a softcard.
   * @returns whether keys shall be protected by a softcard.
   **/
  protected static boolean protSoftCard() {
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "protSoftCard");

    // getProtect fills softcardIdString the first time it runs, so calling this before getSoftCard
    // makes sure the ident has been parsed.
    final boolean ret = getProtect().equals("softcard");

    Utils.getDebug().debugFuncEnd(df, solriLorKM.class, new Boolean(ret));
    return ret;
  }

  /**
   * Tells the caller whether keys shall be protected by a module.
   * @returns true if keys shall be protected by a module, 
   * false otherwise.
   **/
  protected static boolean protModule() {
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "protModule");

    // Only the exact property value "module" selects module protection.
    final boolean ret  = getProtect().equals("module");

    Utils.getDebug().debugFuncEnd(df, solriLorKM.class, new Boolean(ret));
    return ret;
  }

  /**
    * Gets the seeinteg key. If the seeintegname property has not been
    * given a value, null is returned; otherwise an attempt is made to
    * load the seeinteg key with key ident equal to the given value.
    * If that attempt fails, an exception is thrown.
    * @returns the seeinteg key marshall object, or null if
    * none has been specified.
    */
  protected static Key keySeeInteg() throws NFException {
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "keySeeInteg");

    try {
        // Unlike "protect", this property is read again on every call.
        final String value = System.getProperty("seeintegname");
        Key ret = null;
    
        if (value != null) {
            /* Load a key */
            ret = getSW().getKey("seeinteg",value);
            // If the lookup under the "seeinteg" application finds nothing, the call fails with an
            // error rather than carrying on without a seeinteg key.
            if (ret == null) {
                final KMNoSuchKeyException e = new KMNoSuchKeyException(
                    "There is no seeinteg key with ident " + value);
                Utils.getDebug().debugFuncException(df, e);
                throw e;
            }
        }
    
        // When the property is unset, ret stays null and generateKey passes null on to the nfkm
        // key generator.
        Utils.getDebug().debugFuncEnd(df, solriLorKM.class, ret);
        return ret;
    } catch (nCRuntimeException e) {
        // An nCRuntimeException here comes from getSW when the security world cannot be created.
        // It is logged and passed up unchanged.
        Utils.getDebug().debugFuncException(df, e);
        throw e;
    }
  }

  /**
   * Returns the Electronic Serial Number of the module we are using, or null to use
   * the first available module.
   * @returns the Electronic Serial Number of the module we are using
   */
  protected static String useModule() {
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "useModule");

    // The value is an electronic serial number read by getModule. Null means no preference, and
    // getModule then takes the first usable module.
    final String ret = System.getProperty("module");

    Utils.getDebug().debugFuncEnd(df, solriLorKM.class, ret);
    return ret;
  }

  /**
   * Returns the slot number of the slot which we are using. The
   * "slot" property may specify another value for the slot, if the
   * application prefers not to use the first slot.
   * @returns the number of the slot which is being used.
   */
  protected static int useSlot() {
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "useSlot");

    final String value = System.getProperty("slot");
    // Defaults to slot 0 and is read again on every call. A non-numeric value such as "two" makes
    // parseInt throw NumberFormatException to the caller.
    final int ret = (value == null) ? 0 : Integer.parseInt(value);
    
    Utils.getDebug().debugFuncEnd(df, solriLorKM.class, new Integer(ret));
    return ret;
  }

  /**
   * Returns the SecurityWorld instance established in this
   * provider. If the SecurityWorld has not been created yet, then it
   * is created.
   * @returns the security world established in this provider
   * @throws nCRuntimeException if the security world cannot be created.
   */
  public static SecurityWorld getSW() {
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "getSW");

    try {
        // The SecurityWorld is built once and reused by every helper in this class; getConnection,
        // getKeyGenerator, getModules and the FIPS helpers all go through it.
        if (sw == null) {
            try {
                // The arguments are two nulls, the shared debug object and false. Their meaning is
                // defined by the nfkm SecurityWorld constructor.
                sw = new SecurityWorld(null, null, Utils.getDebug(), false);
            } catch (NFException e) {
                // The checked NFException becomes the unchecked nCRuntimeException, so callers
                // need not declare NFException. The original class name is kept in the message and
                // the original exception is kept as the cause.
                final nCRuntimeException f = new nCRuntimeException(
                    e.getClass().getName() + " " + e.getMessage(), e);
                Utils.getDebug().debugFuncException(df, f);
                throw f;
            }
        }
    
        Utils.getDebug().debugFuncEnd(df, solriLorKM.class, sw);
        return sw;
    } catch (nCRuntimeException e) {
        // The exception thrown just above also passes through this handler, so it is recorded a
        // second time before it propagates.
        Utils.getDebug().debugFuncException(df, e);
        throw e;
    }
  }

  /** 
   * Return the connection of the security world.
   * @returns our connection
   */
  public static NFConnection getConnection() {
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "getConnection");

    // This goes through getSW, so the first call may create the security world and may throw
    // nCRuntimeException.
    final NFConnection conn = getSW().getConnection();

    Utils.getDebug().debugFuncEnd(df, solriLorKM.class, conn);
    return conn;
  }
  
  /**
   * Returns the FIPS 140-2 certificate for the HSM, loading FIPS
   * authorization for the Security World first.
   *
   * @returns An M_CertificateList containing the certificate 
   * for the HSM, or null if we are not operating in strict FIPS 140-2 mode.
   */
  public static M_CertificateList getFipsCertificate() throws NFException {
      final int df = Utils.getDebug().debugFunc(solriLorKM.class, "getFipsCertificate");
      
      try {
          
          // Outside strict FIPS 140-2 mode nothing is loaded and null is returned. Callers must
          // treat null as the normal result for a world that is not in strict FIPS mode.
          if (getSW().isStrictFips140()) {
              
              /* Load/check FIPS auth */
              getSW().loadFipsAuth(getSlot());
              
              /* Get the certificate */
              M_CertificateList ret = getSW().getFipsCertificate(getModule());
              
              // The certificate comes from getModule, the same module getSlot used to find the
              // slot that was authorized. Both therefore follow the "module" property and its
              // fallback to the first usable module.
              Utils.getDebug().debugFuncEnd(df, solriLorKM.class, ret);
              return ret;        
          } else {
              // In the non-strict branch neither a module nor a slot is looked up, so a missing
              // module does not cause an error here.
              Utils.getDebug().debugFuncEnd(df, solriLorKM.class, null);
              return null;
          }
      } catch (nCRuntimeException e) {
          Utils.getDebug().debugFuncException(df, e);
          throw e;
      }
  }

  /**
   * Returns a singleton random number generator.
   * @returns a random number generator.
   */
  protected static SecureRandom getRandom() {
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "getRandom");

    // Created once and shared, so every later call returns the same instance.
    if (random == null) {
        try {
          // Requests SHA1PRNG from this provider by its registered name. The constructor makes
          // that name an alias of SecureRandom.RNG, so the instance is backed by nCHardwareRandom.
          // The provider must already be installed in java.security.Security under this name, or
          // NoSuchProviderException is raised.
          random = SecureRandom.getInstance("SHA1PRNG","solriLorKM");
        } catch (NoSuchProviderException e) {
            // Both lookup failures become an unchecked RuntimeException, so callers of getRandom
            // never handle a checked exception from it.
            final RuntimeException f = new RuntimeException(
            "ASSERT: NoSuchProviderException in Utils.getRandom: " + e.getMessage(), e);
            Utils.getDebug().debugFuncException(df, f);
            throw f;
        } catch (NoSuchAlgorithmException e) {
            final RuntimeException f = new RuntimeException(
            "ASSERT: NoSuchAlgorithmException in Utils.getRandom: " + e.getMessage(), e);
            Utils.getDebug().debugFuncException(df, f);
            throw f;
        }
    }

    Utils.getDebug().debugFuncEnd(df, solriLorKM.class, random);
    return random;
  }

  /**
   * Returns a singleton key generator for this security world
   * @returns the nfkm key generator for this security world
   */
  protected static KeyGenerator getKeyGenerator() {
      final int df = Utils.getDebug().debugFunc(solriLorKM.class, "getKeyGenerator");

      // Obtained from the shared security world on first use and cached, so every key created here
      // goes through one generator object.
      if (keyg == null) {
          keyg = getSW().getKeyGenerator();
      }
      Utils.getDebug().debugFuncEnd(df, solriLorKM.class, keyg);
      return keyg;
  }

  /**
   * Calls the nfkm keygenerator to create the key described by params,
   * or to import privdata/pubdata if params is null, on the module in use.
   * @returns the nfkm <code>Key</code>.
   **/
  protected static Key generateKey(M_KeyGenParams params, 
                                 M_KeyData privdata, M_KeyData pubdata) {
      final int df = Utils.getDebug().debugFunc(solriLorKM.class, "generateKey", params, privdata, pubdata);

      try {
  
          // Order matters here. getModule may create the security world through getSW, and
          // getSoftCard later relies on that because it reads the sw field directly.
          final Module m = getModule();
          final KeyGenerator kg = getKeyGenerator();
        
          try {
  
              final Key k;
              // Null when seeintegname is unset. If the property names a key that cannot be found,
              // the whole call stops before any key is created.
              final Key seeinteg = keySeeInteg();
            
              // A non-null params means a new key is generated, and privdata and pubdata are not
              // used. When params is null, the two key blobs are imported instead.
              if (params != null) {
              
                  /* Generating one locally */
              
                  if (protSoftCard()) {
                      // Keys are protected by the softcard when the protect property selected one;
                      // every other mode goes through getCardSet.
                      k = kg.generateUnrecordedKey(params, m, getSoftCard(), seeinteg, null);
                  } else {
                      // In module mode getCardSet returns null, because it fetches a card set only
                      // when card set protection is on, so the key generator then receives a null
                      // protection object. In strict FIPS mode getCardSet also loads FIPS
                      // authorization before the key is made.
                      k = kg.generateUnrecordedKey(params, m, getCardSet(), seeinteg, null);
                  }
                
              } else {
              
                  /* Importing a public/private blob */
              
                  if (protSoftCard()) {
                      // Import uses the same rule for choosing protection as generation, so an
                      // imported key is protected in the same way as a freshly generated one.
                      k = kg.importUnrecordedKey(privdata, pubdata, m, getSoftCard(), seeinteg, null);
                  } else {
                      k = kg.importUnrecordedKey(privdata, pubdata, m, getCardSet(), seeinteg, null);
                  }
              }
    
              // Written to the debug output at level 4.
              Utils.getDebug().reportDebugMessage(
                  4,
                  "generated " + k);
            
              /* The ident and appname haven't been set yet in this 
               * context, so we want them to be empty strings and not null. */
              k.setAppName("");
              // Both values are reset so that later code reading the application name or ident
              // sees an empty string rather than null.
              k.setIdent("");
            
              /* We need the new key data, so will transact and copy. */
              M_Command c = new M_Command();
              c.cmd = 13L; // GetKeyInfo
              // The key ID is the one the new key has on module m, the module it was just created
              // on, so the query goes to the module that holds the key.
              c.args = new M_Cmd_Args_GetKeyInfo();
              ((M_Cmd_Args_GetKeyInfo) c.args).key = k.getKeyID(m);
              
              // Utils.transact sends the command and returns the reply.
              M_Cmd_Reply_GetKeyInfo res = (M_Cmd_Reply_GetKeyInfo) Utils.transact(c, true).reply;
              // Only the hash is copied from the reply into the key's data object; the other
              // fields of the reply are not used here.
              k.getData().hash = res.hash;
                  
              Utils.getDebug().debugFuncEnd(df, solriLorKM.class, k);
              return k;
              
          } catch (NFException e) {
              // An NFException from loading the seeinteg key, generating or importing becomes the
              // unchecked nCCommunicationException, with the same message and the original as cause.
              final nCCommunicationException f = new nCCommunicationException(e.getMessage(), e);
              Utils.getDebug().debugFuncException(df, f);
              throw f;
          }
      } catch (nCRuntimeException e) {
          Utils.getDebug().debugFuncException(df, e);
          throw e;
      }
  }

  /** Returns the Module objects for the usable modules.
   * @returns all of the usable installed modules.
   */
  protected static synchronized Module[] getModules() {
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "getModules");

    // After the first successful call the array is cached and returned at once. Modules that
    // become usable or unusable later are not picked up.
    if (modules != null) {
        return modules;
    }
    try {
        try {
            // The full list from the security world is filtered through isUsable. Only usable
            // modules can be returned by getModules, or chosen by getModule when it falls back.
            Module[] allModules = getSW().getModules();
            /* First pass counts the usable modules, second pass stores them */
            for (int pass = 0; pass < 2; pass++) {
                // The loop runs twice over the same list. Pass 0 only counts usable modules; pass
                // 1 copies them into an array sized from that count. For example, [A unusable, B
                // usable, C usable] gives a count of 2, an array of length 2, and then [B, C] in
                // their original order.
                int nUsable = 0;
                for (int n = 0; n < allModules.length; n++) {
                    if (allModules[n].isUsable()) {
                        if (pass == 1) {
                            // Usable modules keep the order the security world gave them, so the
                            // fallback getModules()[0] in getModule is the first usable one in
                            // that order.
                            modules[nUsable] = allModules[n];
                        } 
                        nUsable++;
                    }
                }
                
                // With no usable module the method fails during pass 0, before the static array is
                // assigned, so the next call tries again from scratch.
                if (nUsable == 0) {
                    final nCBadStateException e = new nCBadStateException("Cannot find a module to use.");
                    Utils.getDebug().debugFuncException(df, e);
                    throw e;
                }
                if (pass == 0) {
                    // The static field is assigned here, between the two passes, so that pass 1
                    // has an array of the right length to write into.
                    modules = new Module[nUsable];
                }
            }
            
            Utils.getDebug().debugFuncEnd(df, solriLorKM.class, modules);
            return modules;
            
        }  catch (NFException e) {
            // An NFException from listing modules becomes the unchecked nCCommunicationException.
            final nCCommunicationException f = new nCCommunicationException(
            "NFException calling getModules: " + e.getMessage(), e);
            Utils.getDebug().debugFuncException(df, f);
            throw f;
        } 
    } catch (nCRuntimeException e) {
        Utils.getDebug().debugFuncException(df, e);
        throw e;
    }        
  }

  /**
   * Returns which module we are using.
   * @returns the module which shall be used.
   */
  protected static Module getModule() {
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "getModule");

    Module module;
    try {
        final String esn = useModule();
        // The first usable module is used when the property is unset or when getModule(esn)
        // returns null for it. An unknown serial number therefore causes no error and quietly
        // selects getModules()[0].
        if (esn == null || ((module = getSW().getModule(esn)) == null)) {
            /* Get the first usable module that we have */
            module = getModules()[0];
        }
    } catch (NFException e) {
        final nCCommunicationException f = new nCCommunicationException(
        "NFException calling getModule: " + e.getMessage(), e);
        Utils.getDebug().debugFuncException(df, f);
        throw f;
    } 
    
    if (module == null) {
        final nCBadStateException e = new nCBadStateException("Cannot find module.");
        Utils.getDebug().debugFuncException(df, e);
        throw e;
    }

    Utils.getDebug().debugFuncEnd(df, solriLorKM.class, module);
    return module;
  }

  /**
   * Returns which slot we are using.
   * @returns the slot which shall be used.
   */
  protected static Slot getSlot() {
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "getSlot");

    Slot slot;
    
    try {
        // The slot index comes from the "slot" property (default 0) and is looked up on the module
        // getModule chose, so the module choice and the slot choice always match.
        slot = getModule().getSlot(useSlot());
    } catch (NFException e) {
        final nCCommunicationException f = new nCCommunicationException(
            "NFException calling getSlot: " + e.getMessage(), e);
        Utils.getDebug().debugFuncException(df, f);
        throw f;
    } 
    
    // A null result from the module's getSlot is reported as a bad state rather than returned.
    if (slot == null) {
        final nCBadStateException f = new nCBadStateException(
        "Cannot find slot.");
        Utils.getDebug().debugFuncException(df, f);
        throw f;
    }

    try {
        // update runs on every call, before the slot is returned, so callers such as getCardSet
        // read the slot state only after it. Its NFException is wrapped the same way as one from
        // the lookup.
        slot.update();
    } catch (NFException e) {
        final nCCommunicationException f = new nCCommunicationException(
            e.getMessage(), e);
        Utils.getDebug().debugFuncException(df, f);
        throw f;
    }

    Utils.getDebug().debugFuncEnd(df, solriLorKM.class, slot);
    return slot;
  }

  /**
   * Returns the cardset for this operation.
   * @returns the cardset for this operation.
   * @throws an nCBadStateException if the cardset isn't in a valid state.
   */
  protected static CardSet getCardSet() {
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "getCardSet");
    
    try {
    
        CardSet cardset = null;
        // The slot is fetched first because both the FIPS check and the card set lookup need it.
        final Slot s = getSlot();
        
        
        /* Load FIPS authorization if necessary. */
        try {
    
            // The slot's card state matters here only in strict FIPS 140-2 mode, and only when the
            // world holds no FIPS token for this slot's module.
            if (getSW().isStrictFips140()) {
        
                /* See whether we already have a valid level2 token */
                if (getSW().getFipsLT(s.getModule()) == null) {
                
                    // Slot states 4 and 5 are the only ones that allow FIPS authorization to be
                    // loaded. Any other state fails, even when softcard or module protection is
                    // selected, because this check runs before the protection mode is tested.
                    switch ((int)s.getSlotState()) {
                    case 4:
                    case 5:
                        // This calls the class's own loadFipsAuth, which checks strict mode again
                        // before handing over to the security world.
                        loadFipsAuth(s);
                        break;
                    default:
                        final nCBadStateException e = new nCBadStateException(
                        "Administrator or operator card required to load FIPS auth.");
                        Utils.getDebug().debugFuncException(df, e);
                        throw e;
                    }
                }     
            }
        } catch (NFException e) {
            final nCCommunicationException f = new nCCommunicationException(
            e.getMessage(), e);
            Utils.getDebug().debugFuncException(df, f);
            throw f;
        }  
        
        // In softcard or module mode no card set is looked up and null is returned; in module mode
        // generateKey passes that null on.
        if (protCardSet()) {

            cardset = s.getCardSet();
    
            if (cardset == null) {
                // The slot state selects a more specific message; for example, state 3 reports a
                // blank card. States not listed, such as 1 or 8, keep the generic text.
                String mess = "No cardset in the slot.";
                switch ((int)s.getSlotState()) {
                case 2:
                    mess = "There is no card in the slot.";
                    break;
                case 3:
                    mess = "The card in the slot is blank.";
                    break;
                case 4:
                    mess = "The card in the slot is an administrator card.";
                    break;
                case 6:
                    mess = "The card in the slot is not from this security world.";
                    break;
                case 7:
                    mess = "There was an error reading the card in the slot.";
                    break;
                case 9:
                    mess = "The card in the slot is unformatted.";
                    break;
                default:
                    break;
                }
                
                // In card set mode this method throws whenever no card set is present, so it never
                // returns null in that mode.
                final nCBadStateException e = new nCBadStateException(mess);
                Utils.getDebug().debugFuncException(df, e);
                throw e;
            }
        }
        Utils.getDebug().debugFuncEnd(df, solriLorKM.class, cardset);
        return cardset;
    } catch (nCRuntimeException e) {
        Utils.getDebug().debugFuncException(df, e);
        throw e;
    }
  }
  
  /**
   * Gets the softcard specified by the "protect" property.
   * @returns the softcard to protect the key with
   * @throws KMNoSuchKeyException if the call fails to load the softcard specified.
   **/
  protected static SoftCard getSoftCard() throws KMNoSuchKeyException {
      
      final int df = Utils.getDebug().debugFunc(solriLorKM.class, "getSoftCard");
  
      SoftCard softcard = null;
      
      try {
          
          // The softcard ident is the hex that followed the "softcard" prefix in the protect
          // property, decoded to bytes. getProtect must already have run for softcardIdString to
          // hold that value.
          final NFKM_SoftCardIdent softcardIdent = new NFKM_SoftCardIdent();
          softcardIdent.value = hex2Bin(softcardIdString);
      
          // This reads the static sw field directly rather than calling getSW, so the security
          // world must already exist. generateKey makes sure of this by calling getModule first.
          final SoftCard[] softcardArray = sw.getSoftCards(softcardIdent);
      
          if (softcardArray.length > 0) {
              // When several soft cards match, the first element of the returned array is used.
              softcard = softcardArray[0];
          } else {
              final KMNoSuchKeyException e = new KMNoSuchKeyException(
              "There is no softcard with ident '" +
              softcardIdString + "'");
              Utils.getDebug().debugFuncException(df, e);
              throw e;          
          }
      } catch (nCRuntimeException e) {
          Utils.getDebug().debugFuncException(df, e);
          throw e;
      } catch (NFException e) {
          // An NFException from the lookup is replaced by a KMNoSuchKeyException whose message
          // names the ident. The original exception is not attached as its cause.
          final KMNoSuchKeyException f = new KMNoSuchKeyException(
          "Error loading softcard with ident '" +
          softcardIdString + "'");
          Utils.getDebug().debugFuncException(df, f);
          throw f;
      } catch (NumberFormatException e) {
          // hex2Bin checks only the characters, not the length. A bad character is reported here,
          // but a short or odd-length ident decodes without error and then simply finds no match.
          final KMNoSuchKeyException f = new KMNoSuchKeyException(
          softcardIdString + " is an invalid softcard " +
          "Id. The softcard must be specified by its 40 character hash " +
          "value.");
          Utils.getDebug().debugFuncException(df, f);
          throw f;          
      }
      
      Utils.getDebug().debugFuncEnd(df, solriLorKM.class, softcard);
      return softcard;
  }

  /** Load FIPS authorization if needed.
   **/
  protected static void loadFipsAuth(Slot s) {
      
      final int df = Utils.getDebug().debugFunc(solriLorKM.class, "loadFipsAuth", s);

      try {
          try {
          
              // The strict-mode test is repeated here, so calling this method for a world that is
              // not in strict FIPS mode does nothing.
              if (getSW().isStrictFips140()) {
                  getSW().loadFipsAuth(s);
              }
                
          } catch (NFException e) {
              final nCCommunicationException f = 
              new nCCommunicationException(e.getMessage(), e);
              Utils.getDebug().debugFuncException(df, f);
              throw f;
          }  
      } catch (nCRuntimeException e) {
          Utils.getDebug().debugFuncException(df, e);
          throw e;
      }
      
      Utils.getDebug().debugFuncEnd(df, solriLorKM.class);
  }
  
  /**
   * Based on the java.security.Key, an appropriate KM marshallable key is returned.
   * @returns the marshallable key class required.
   */
  static Class<?> getKMClass(java.security.Key k) throws InvalidKeyException {
    final int df = Utils.getDebug().debugFunc(solriLorKM.class, "getKMClass", k);

    try {

        // Stays null if no branch matches, which leads to the InvalidKeyException below.
        Class<?> ret = null;
        
        // Private interfaces are tested before public ones, and asymmetric types before SecretKey.
        // A key object that implements several of these interfaces gets the first branch that
        // matches.
        if (k instanceof DSAPrivateKey) {
            ret = KMDSAPrivateKey.class;
        } else if (k instanceof DSAPublicKey) {
            ret = KMDSAPublicKey.class;
        } else if (k instanceof ECPrivateKey) {
          // EC private keys are split further by the numeric type from Utils.getKeyType: 47
          // selects the ECDSA class and 48 the ECDH class. Any other value leaves ret null, so the
          // key is rejected.
          long kt = Utils.getKeyType(k);
          if (kt == 47L) {
              ret = KMECDSAPrivateKey.class;
          } else if (kt == 48L) {
              ret = KMECDHPrivateKey.class;
          }
        } else if (k instanceof ECPublicKey) {
          // EC public keys get the same split, using 46 for ECDSA and 49 for ECDH.
          long kt = Utils.getKeyType(k);
          if (kt == 46L) {
              ret = KMECDSAPublicKey.class;
          } else if (kt == 49L) {
              ret =  KMECDHPublicKey.class;
          }
        } else if (k instanceof RSAPrivateKey) {
            ret = KMRSAPrivateKey.class;
        } else if (k instanceof RSAPublicKey) {
            ret = KMRSAPublicKey.class;
        } else if (k instanceof DHPrivateKey) {
            ret = KMDHPrivateKey.class;
        } else if (k instanceof DHPublicKey) {
            ret = KMDHPublicKey.class;
        } else if (k instanceof SecretKey && k.getAlgorithm().equalsIgnoreCase("DES")) {
            ret = KMDESKey.class;
        } else if (k instanceof SecretKey && k.getAlgorithm().equalsIgnoreCase("DES2")) {
            ret = KMDES2Key.class;
        } else if (k instanceof SecretKey && 
                   (k.getAlgorithm().equalsIgnoreCase("DESede") || 
                    k.getAlgorithm().equalsIgnoreCase("TripleDES"))) {
            // Secret key algorithm names are compared without regard to case, and several names
            // can map to one class; for example, "tripledes" selects KMDESedeKey.
            ret = KMDESedeKey.class;
        } else if (k instanceof SecretKey && 
                   (k.getAlgorithm().equalsIgnoreCase("Rijndael") || 
                    k.getAlgorithm().equalsIgnoreCase("AES"))) {
            // For example, a SecretKey whose getAlgorithm returns "aes" or "Rijndael" selects
            // KMRijndaelKey.
            ret = KMRijndaelKey.class;
        } else if (k instanceof SecretKey && 
                   (k.getAlgorithm().equalsIgnoreCase("CAST") || 
                    k.getAlgorithm().equalsIgnoreCase("CAST128") || 
                    k.getAlgorithm().equalsIgnoreCase("CAST5"))) {
            ret = KMCASTKey.class;
        } else if (k instanceof SecretKey && 
                   (k.getAlgorithm().equalsIgnoreCase("CAST256") || 
                    k.getAlgorithm().equalsIgnoreCase("CAST6"))) {
            ret = KMCAST256Key.class;
        } else if (k instanceof SecretKey && k.getAlgorithm().equalsIgnoreCase("Blowfish")) {
            ret = KMBlowfishKey.class;
        } else if (k instanceof SecretKey && k.getAlgorithm().equalsIgnoreCase("Serpent")) {
            ret = KMSerpentKey.class;
        } else if (k instanceof SecretKey && k.getAlgorithm().equalsIgnoreCase("Twofish")) {
            ret = KMTwofishKey.class;
        } else if (k instanceof SecretKey && k.getAlgorithm().equalsIgnoreCase("HmacSHA1")) {
            ret = KMHmacSHA1Key.class;
        } else if (k instanceof SecretKey && k.getAlgorithm().equalsIgnoreCase("HmacMD5")) {
            ret = KMHmacMD5Key.class;
        } else if (k instanceof SecretKey && k.getAlgorithm().equalsIgnoreCase("HmacTiger")) {
            ret = KMHmacTigerKey.class;
        } else if (k instanceof SecretKey && k.getAlgorithm().equalsIgnoreCase("HmacRIPEMD160")) {
            ret = KMHmacRIPEMD160Key.class;
        } else if (k instanceof SecretKey && k.getAlgorithm().equalsIgnoreCase("HmacSHA224")) {
            ret = KMHmacSHA224Key.class;
        } else if (k instanceof SecretKey && k.getAlgorithm().equalsIgnoreCase("HmacSHA256")) {
            ret = KMHmacSHA256Key.class;
        } else if (k instanceof SecretKey && k.getAlgorithm().equalsIgnoreCase("HmacSHA384")) {
            ret = KMHmacSHA384Key.class;
        } else if (k instanceof SecretKey && k.getAlgorithm().equalsIgnoreCase("HmacSHA512")) {
            ret = KMHmacSHA512Key.class;
        } else if (k instanceof SecretKey && (k.getAlgorithm().equalsIgnoreCase("ArcFour") || 
                                              k.getAlgorithm().equalsIgnoreCase("RC4"))) {
            ret = KMArcFourKey.class;
        }
    
        // A secret key with an algorithm not listed above, such as "RC2", or an EC key with an
        // unrecognised type, ends up here. The message uses the key's getAlgorithm value.
        if (ret == null) {
            final InvalidKeyException e = new InvalidKeyException(
            "Unable to import a key of type " + k.getAlgorithm());
            Utils.getDebug().debugFuncException(df, e);
            throw e;
        } 
        
        Utils.getDebug().debugFuncEnd(df, solriLorKM.class, ret);
        return ret;
    } catch (InvalidKeyException e) {
        Utils.getDebug().debugFuncException(df, e);
        throw e;
    }
  }

  /**
   * Published as the SupportedCurves attribute for EC, ECDSA and ECDH. Each bracketed group lists
   * the alternative names of one curve, ending with its OID, and "|" separates the groups. Only
   * the constructor reads it.
   */
  private static String ecCurves = "[secp192r1,NIST P-192,X9.62 prime192v1,NISTP192,"
	  + "1.2.840.10045.3.1.1]|[secp224r1,NIST P-224,NISTP224,1.3.132.0.33]|[secp256r1,"
	  + "NIST P-256,X9.62 prime256v1,NISTP256,1.2.840.10045.3.1.7]|[secp384r1,NIST P-384,"
	  + "NISTP384,1.3.132.0.34]|[secp521r1,NIST P-521,NISTP521,1.3.132.0.35]|[sect163r2,"
	  + "NIST B-163,NISTB163,1.3.132.0.15]|[sect233r1,NIST B-233,NISTB233,"
	  + "1.3.132.0.27]|[sect283r1,NIST B-283,NISTB283,1.3.132.0.17]|[sect409r1,"
	  + "NIST B-409,NISTB409,1.3.132.0.37]|[sect571r1,NIST B-571,NISTB571,"
	  + "1.3.132.0.39]|[sect163k1,NIST K-163,NISTK163,1.3.132.0.1]|[sect233k1,"
	  + "NIST K-233,NISTK233,1.3.132.0.26]|[sect283k1,NIST K-283,NISTK283,"
	  + "1.3.132.0.16]|[sect409k1,NIST K-409,NISTK409,1.3.132.0.36]|[sect571k1,"
	  + "NIST K-571,NISTK571,1.3.132.0.38]|[X9.62 c2pnb163v1,ANSI B-163v1,"
	  + "ANSIB163v1,1.2.840.10045.3.0.1]|[X9.62 c2tnb191v1,ANSI B-191v1,ANSIB191v1,"
	  + "1.2.840.10045.3.0.5]|[secp160r1,SECP160r1,1.3.132.0.8]";

  /**
   * Modes specifying which algorithms are announced
   */
  private static final int ANNOUNCE_AUTO = 0;
  /**
   * getAnnounceMode maps the announcemode property onto these three values. decideEnabled consults
   * them only for algorithms that are neither forced on nor forced off.
   */
  private static final int ANNOUNCE_ON = 1;
  private static final int ANNOUNCE_OFF = 2;

  /**
   * The array of manually enabled algorithms
   */
  private String[] forcedOnAlgorithms;

  /**
   * The array of manually disabled algorithms
   */
  private String[] forcedOffAlgorithms;

  /**
   * Create a new instance of the provider
   */
  public solriLorKM() {
    // The provider registers under the name passed here, and getRandom uses the same name to fetch
    // this provider's own SecureRandom.
    super("solriLorKM", jcecspversion.version(), INFO);
    // The table is filled inside doPrivileged, so under a security manager the system property
    // reads are checked against this class's permissions rather than those of the code that
    // created the provider.
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
        public Object run() {
          // The next step, updateForcedAlgorithms, must run before the first decideEnabled call,
          // because isForcedOn and isForcedOff loop over the arrays it fills. Each new instance
          // reads the enable and disable properties once, at this point.
          final int df = Utils.getDebug().debugFunc(solriLorKM.class, "solriLorKM");

          /* solriLor standard algorithms */
          updateForcedAlgorithms();
          // The hardware RNG and its SHA1PRNG alias are always registered, whatever the announce
          // mode and the enable and disable lists say.
          put("SecureRandom.RNG", "com.solrilor.provider.nCHardwareRandom");
          // An alias entry maps another name onto a primary entry, so asking this provider for
          // "SHA1PRNG" gives the RNG class.
          put("Alg.Alias.SecureRandom.SHA1PRNG", "RNG");
          
          // Each group is guarded by one decideEnabled key, the name of its primary entry, and its
          // aliases and companion entries are added or left out together. OID aliases appear
          // twice, with and without the "OID." prefix, so both lookup forms resolve.
          if (decideEnabled("KeyFactory.DH")) {
              put("KeyFactory.DH", "com.solrilor.provider.nCDHKeyFactory");
              put("Alg.Alias.KeyFactory.Diffie-Hellman", "DH");
              put("Alg.Alias.KeyFactory.DiffieHellman", "DH");
          }
          if (decideEnabled("KeyFactory.RSA")) {
              put("KeyFactory.RSA", "com.solrilor.provider.nCRSAKeyFactory");
              put("Alg.Alias.KeyFactory.OID.1.2.840.113549.1.1.1", "RSA");
              put("Alg.Alias.KeyFactory.1.2.840.113549.1.1.1", "RSA");
          }
          if (decideEnabled("KeyFactory.DSA")) {
              put("KeyFactory.DSA", "com.solrilor.provider.nCDSAKeyFactory");
              put("Alg.Alias.KeyFactory.OID.1.2.840.10040.4.1", "DSA");
              put("Alg.Alias.KeyFactory.1.2.840.10040.4.1", "DSA");
              put("Alg.Alias.KeyFactory.OID.1.3.14.3.2.12", "DSA");
              put("Alg.Alias.KeyFactory.1.3.14.3.2.12", "DSA");
          }
          
          if (decideEnabled("KeyFactory.ECDSA")) {
              put("KeyFactory.ECDSA", "com.solrilor.provider.nCECDSAKeyFactory");
              // The curve list is attached under both ECDSA and EC, but only when the ECDSA key
              // factory is enabled; ECDH gets its own copy below.
              put("AlgorithmParameters.ECDSA SupportedCurves", ecCurves);
              put("AlgorithmParameters.EC SupportedCurves", ecCurves);
          }

          if (decideEnabled("KeyFactory.ECDH")) {
              put("KeyFactory.ECDH", "com.solrilor.provider.nCECDHKeyFactory");
              put("AlgorithmParameters.ECDH SupportedCurves", ecCurves);
          }
          
          // IVParameters is always registered, and the DESede group points its AlgorithmParameters
          // aliases at it.
          put("AlgorithmParameters.IVParameters", "com.solrilor.provider.IVParameters");
          if (decideEnabled("Cipher.RSA")) {
              put("Cipher.RSA", "com.solrilor.provider.RSACipher");
              put("Alg.Alias.Cipher.OID.1.2.840.113549.1.1.1", "RSA");
              put("Alg.Alias.Cipher.1.2.840.113549.1.1.1", "RSA");
          }
          if (decideEnabled("Cipher.DESede")) {
              put("Cipher.DESede", "com.solrilor.provider.DESedeCipher");
              put("Alg.Alias.Cipher.TripleDES", "DESede");
              put("Alg.Alias.Cipher.Triple-DES", "DESede");
              put("Alg.Alias.Cipher.DES3", "DESede");
              // DESedeCBC has no check of its own. It is registered whenever "Cipher.DESede" is
              // enabled, so listing "Cipher.DESedeCBC" in the enable or disable property changes
              // nothing.
              put("Cipher.DESedeCBC", "com.solrilor.provider.DESedeCBCCipher");
              put("Alg.Alias.Cipher.OID.1.2.840.113549.3.7", "DESedeCBC");
              put("Alg.Alias.Cipher.1.2.840.113549.3.7", "DESedeCBC");
              put("Alg.Alias.AlgorithmParameters.DESede", "IVParameters");
              put("Alg.Alias.AlgorithmParameters.OID.1.2.840.113549.3.7", "IVParameters");
          }
          if (decideEnabled("Cipher.Rijndael")) {
              put("Cipher.Rijndael", "com.solrilor.provider.RijndaelCipher");
              put("Alg.Alias.Cipher.AES", "Rijndael");
          }
          if (decideEnabled("Cipher.DES")) {
              put("Cipher.DES", "com.solrilor.provider.DESCipher");
              // Cipher.DES2 likewise follows the "Cipher.DES" decision and has no key of its own.
              put("Cipher.DES2", "com.solrilor.provider.DES2Cipher");
          }
          if (decideEnabled("Cipher.CAST")) {
              put("Cipher.CAST", "com.solrilor.provider.CASTCipher");
              put("Alg.Alias.Cipher.CAST128", "CAST");
              put("Alg.Alias.Cipher.CAST5", "CAST");
          }
          if (decideEnabled("Cipher.CAST256")) {
              put("Cipher.CAST256", "com.solrilor.provider.CAST256Cipher");
              put("Alg.Alias.Cipher.CAST6", "CAST256");
          }
          if (decideEnabled("Cipher.Blowfish")) {
              put("Cipher.Blowfish", "com.solrilor.provider.BlowfishCipher");
          }
          if (decideEnabled("Cipher.Serpent")) {
              put("Cipher.Serpent", "com.solrilor.provider.SerpentCipher");
          }
          if (decideEnabled("Cipher.Twofish")) {
              put("Cipher.Twofish", "com.solrilor.provider.TwofishCipher");
          }
          if (decideEnabled("Cipher.ArcFour")) {
              put("Cipher.ArcFour", "com.solrilor.provider.ArcFourCipher");
              put("Alg.Alias.Cipher.RC4", "ArcFour");
              put("Alg.Alias.Cipher.OID.1.2.840.113549.3.4", "ArcFour");
              put("Alg.Alias.Cipher.1.2.840.113549.3.4", "ArcFour");
          }
          if (decideEnabled("Cipher.DESedeWrap")) {
              put("Cipher.DESedeWrap", "com.solrilor.provider.DESedeWrapCipher");
          }
          if (decideEnabled("Cipher.AESWrap")) {
              put("Cipher.AESWrap", "com.solrilor.provider.AESWrapCipher");
          }

          if (decideEnabled("Signature.NONEwithRSA")) {
              put("Signature.NONEwithRSA", "com.solrilor.provider.nCSignature$RawRSA");
              put("Alg.Alias.Signature.RawRSA", "NONEwithRSA");
              put("Alg.Alias.Signature.RSAforSSL", "NONEwithRSA");
          }
          if (decideEnabled("Signature.MD5andSHA1withRSA")) {
              put("Signature.MD5andSHA1withRSA", "com.solrilor.provider.nCSignature$MD5andSHA1withRSA");
          }
          if (decideEnabled("Signature.MD5withRSA")) {
              put("Signature.MD5withRSA", "com.solrilor.provider.nCSignature$MD5withRSA");
              put("Alg.Alias.Signature.MD5/RSA", "MD5withRSA");
              put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.4", "MD5withRSA");
              put("Alg.Alias.Signature.1.2.840.113549.1.1.4", "MD5withRSA");
              put("Alg.Alias.Signature.OID.1.3.14.3.2.25", "MD5withRSA");
              put("Alg.Alias.Signature.1.3.14.3.2.25", "MD5withRSA");
              // The "with" aliases join a digest OID to a key OID, and each is given in both the
              // prefixed and the bare form.
              put("Alg.Alias.Signature.OID.1.2.840.113549.2.5withOID.1.2.840.113549.1.1.1", "MD5withRSA");
              put("Alg.Alias.Signature.1.2.840.113549.2.5with1.2.840.113549.1.1.1", "MD5withRSA");
          }
          if (decideEnabled("Signature.SHA1withRSA")) {
              put("Signature.SHA1withRSA", "com.solrilor.provider.nCSignature$SHA1withRSA");
              put("Alg.Alias.Signature.OID.1.2.840.113549.1.1.5", "SHA1withRSA");
              put("Alg.Alias.Signature.1.2.840.113549.1.1.5", "SHA1withRSA");
              put("Alg.Alias.Signature.OID.1.3.14.3.2.26withOID.1.2.840.113549.1.1.1", "SHA1withRSA");
              put("Alg.Alias.Signature.1.3.14.3.2.26with1.2.840.113549.1.1.1", "SHA1withRSA");
              put("Alg.Alias.Signature.OID.1.3.14.3.2.26withOID.1.2.840.113549.1.1.5", "SHA1withRSA");
              put("Alg.Alias.Signature.1.3.14.3.2.26with1.2.840.113549.1.1.5", "SHA1withRSA");
          }
          if (decideEnabled("Signature.SHA1withRSAandMGF1")) {
              put("Signature.SHA1withRSAandMGF1", "com.solrilor.provider.nCSignature$SHA1withRSAandMGF1");
          }
          if (decideEnabled("Signature.SHA224withRSA")) {
              put("Signature.SHA224withRSA", "com.solrilor.provider.nCSignature$SHA224withRSA");
          }
          if (decideEnabled("Signature.SHA256withRSA")) {
              put("Signature.SHA256withRSA", "com.solrilor.provider.nCSignature$SHA256withRSA");
          }
          if (decideEnabled("Signature.SHA384withRSA")) {
              put("Signature.SHA384withRSA", "com.solrilor.provider.nCSignature$SHA384withRSA");
          }
          if (decideEnabled("Signature.SHA512withRSA")) {
              put("Signature.SHA512withRSA", "com.solrilor.provider.nCSignature$SHA512withRSA");
          }
          if (decideEnabled("Signature.SHA224withRSAandMGF1")) {
              put("Signature.SHA224withRSAandMGF1", "com.solrilor.provider.nCSignature$SHA224withRSAandMGF1");
          }
          if (decideEnabled("Signature.SHA256withRSAandMGF1")) {
              put("Signature.SHA256withRSAandMGF1", "com.solrilor.provider.nCSignature$SHA256withRSAandMGF1");
          }
          if (decideEnabled("Signature.SHA384withRSAandMGF1")) {
              put("Signature.SHA384withRSAandMGF1", "com.solrilor.provider.nCSignature$SHA384withRSAandMGF1");
          }
          if (decideEnabled("Signature.SHA512withRSAandMGF1")) {
              put("Signature.SHA512withRSAandMGF1", "com.solrilor.provider.nCSignature$SHA512withRSAandMGF1");
          }

          if (decideEnabled("Signature.SHA1withDSA")) {
              put("Signature.SHA1withDSA", "com.solrilor.provider.nCSignature$SHA1withDSA");
              put("Alg.Alias.Signature.DSA", "SHA1withDSA");
              put("Alg.Alias.Signature.DSS", "SHA1withDSA");
              put("Alg.Alias.Signature.SHA/DSA", "SHA1withDSA");
              put("Alg.Alias.Signature.SHA-1/DSA", "SHA1withDSA");
              put("Alg.Alias.Signature.SHA1/DSA", "SHA1withDSA");
              put("Alg.Alias.Signature.SHAwithDSA", "SHA1withDSA");
              put("Alg.Alias.Signature.DSAWithSHA1", "SHA1withDSA");
              put("Alg.Alias.Signature.OID.1.2.840.10040.4.3", "SHA1withDSA");
              put("Alg.Alias.Signature.1.2.840.10040.4.3", "SHA1withDSA");
              put("Alg.Alias.Signature.OID.1.3.14.3.2.13", "SHA1withDSA");
              put("Alg.Alias.Signature.1.3.14.3.2.13", "SHA1withDSA");
              put("Alg.Alias.Signature.OID.1.3.14.3.2.27", "SHA1withDSA");
              put("Alg.Alias.Signature.1.3.14.3.2.27", "SHA1withDSA");
              put("Alg.Alias.Signature.OID.1.3.14.3.2.26withOID.1.2.840.10040.4.1", "SHA1withDSA");
              put("Alg.Alias.Signature.1.3.14.3.2.26with1.2.840.10040.4.1", "SHA1withDSA");
              put("Alg.Alias.Signature.OID.1.3.14.3.2.26withOID.1.2.840.10040.4.3", "SHA1withDSA");
              put("Alg.Alias.Signature.1.3.14.3.2.26with1.2.840.10040.4.3", "SHA1withDSA");
          }
          
          if (decideEnabled("Signature.SHA224withDSA")) {
              put("Signature.SHA224withDSA", "com.solrilor.provider.nCSignature$SHA224withDSA");
          }
          if (decideEnabled("Signature.SHA256withDSA")) {
              put("Signature.SHA256withDSA", "com.solrilor.provider.nCSignature$SHA256withDSA");
          }
          if (decideEnabled("Signature.SHA384withDSA")) {
              put("Signature.SHA384withDSA", "com.solrilor.provider.nCSignature$SHA384withDSA");
          }
          if (decideEnabled("Signature.SHA512withDSA")) {
              put("Signature.SHA512withDSA", "com.solrilor.provider.nCSignature$SHA512withDSA");
          }

          if (decideEnabled("Signature.SHA1withECDSA")) {
              put("Signature.SHA1withECDSA", "com.solrilor.provider.nCSignature$SHA1withECDSA");
              put("Alg.Alias.Signature.OID.1.2.840.10045.4.1", "SHA1withECDSA");
              put("Alg.Alias.Signature.1.2.840.10045.4.1", "SHA1withECDSA");
          }

          if (decideEnabled("Signature.SHA224withECDSA")) {
              put("Signature.SHA224withECDSA", "com.solrilor.provider.nCSignature$SHA224withECDSA");
              put("Alg.Alias.Signature.OID.1.2.840.10045.4.3.1", "SHA224withECDSA");
              put("Alg.Alias.Signature.1.2.840.10045.4.3.1", "SHA224withECDSA");
          }

          if (decideEnabled("Signature.SHA256withECDSA")) {
              put("Signature.SHA256withECDSA", "com.solrilor.provider.nCSignature$SHA256withECDSA");
              put("Alg.Alias.Signature.OID.1.2.840.10045.4.3.2", "SHA256withECDSA");
              put("Alg.Alias.Signature.1.2.840.10045.4.3.2", "SHA256withECDSA");
          }

          if (decideEnabled("Signature.SHA384withECDSA")) {
              put("Signature.SHA384withECDSA", "com.solrilor.provider.nCSignature$SHA384withECDSA");
              put("Alg.Alias.Signature.OID.1.2.840.10045.4.3.3", "SHA384withECDSA");
              put("Alg.Alias.Signature.1.2.840.10045.4.3.3", "SHA384withECDSA");
          }

          if (decideEnabled("Signature.SHA512withECDSA")) {
              put("Signature.SHA512withECDSA", "com.solrilor.provider.nCSignature$SHA512withECDSA");
              put("Alg.Alias.Signature.OID.1.2.840.10045.4.3.4", "SHA512withECDSA");
              put("Alg.Alias.Signature.1.2.840.10045.4.3.4", "SHA512withECDSA");
          }

          if (decideEnabled("Signature.RIPEMD160withRSA")) {
              put("Signature.RIPEMD160withRSA", "com.solrilor.provider.nCSignature$RIPEMD160withRSA");
          }
          if (decideEnabled("Signature.RIPEMD160withRSAandMGF1")) {
              put("Signature.RIPEMD160withRSAandMGF1", "com.solrilor.provider.nCSignature$RIPEMD160withRSAandMGF1");
          }

          // Key pair and secret key generators come from this package's KM classes, whose keys are
          // created through the static generateKey path. The ciphers and signatures above come
          // from the parent package.
          if (decideEnabled("KeyPairGenerator.RSA")) {
              put("KeyPairGenerator.RSA", "com.solrilor.provider.km.KMRSAKeyPairGenerator");
              put("Alg.Alias.KeyPairGenerator.OID.1.2.840.113549.1.1.1", "RSA");
              put("Alg.Alias.KeyPairGenerator.1.2.840.113549.1.1.1", "RSA");
          }
          if (decideEnabled("KeyPairGenerator.DSA")) {
              put("KeyPairGenerator.DSA", "com.solrilor.provider.km.KMDSAKeyPairGenerator");
              put("Alg.Alias.KeyPairGenerator.OID.1.2.840.10040.4.1", "DSA");
              put("Alg.Alias.KeyPairGenerator.1.2.840.10040.4.1", "DSA");
              put("Alg.Alias.KeyPairGenerator.OID.1.3.14.3.2.12", "DSA");
              put("Alg.Alias.KeyPairGenerator.1.3.14.3.2.12", "DSA");
          }
          
          if (decideEnabled("KeyPairGenerator.ECDSA")) {
              put("KeyPairGenerator.ECDSA", "com.solrilor.provider.km.KMECDSAKeyPairGenerator");
          }

          if (decideEnabled("KeyPairGenerator.DH")) {
              put("KeyPairGenerator.DH", "com.solrilor.provider.km.KMDHKeyPairGenerator");
              put("Alg.Alias.KeyPairGenerator.Diffie-Hellman", "DH");
              put("Alg.Alias.KeyPairGenerator.DiffieHellman", "DH");
          }
          
          if (decideEnabled("KeyPairGenerator.ECDH")) {
              put("KeyPairGenerator.ECDH", "com.solrilor.provider.km.KMECDHKeyPairGenerator");
          }

          if (decideEnabled("KeyGenerator.DESede")) {
              put("KeyGenerator.DESede", "com.solrilor.provider.km.KMDESedeKeyGenerator");
              put("Alg.Alias.KeyGenerator.TripleDES", "DESede");
              put("Alg.Alias.KeyGenerator.Triple-DES", "DESede");
              put("Alg.Alias.KeyGenerator.DES3", "DESede");
              put("Alg.Alias.KeyGenerator.OID.1.2.840.113549.3.7", "DESede");
              put("Alg.Alias.KeyGenerator.1.2.840.113549.3.7", "DESede");
          }
          if (decideEnabled("KeyGenerator.Rijndael")) {
              put("KeyGenerator.Rijndael", "com.solrilor.provider.km.KMRijndaelKeyGenerator");
              put("Alg.Alias.KeyGenerator.AES", "Rijndael");
          }
          if (decideEnabled("KeyGenerator.DES")) {
              put("KeyGenerator.DES", "com.solrilor.provider.km.KMDESKeyGenerator");
              put("Alg.Alias.KeyGenerator.OID.1.3.14.3.2.7", "DES");
              put("Alg.Alias.KeyGenerator.1.3.14.3.2.7", "DES");
          }
          if (decideEnabled("KeyGenerator.DES2")) {
              put("KeyGenerator.DES2", "com.solrilor.provider.km.KMDES2KeyGenerator");
          }
          if (decideEnabled("KeyGenerator.CAST")) {
              put("KeyGenerator.CAST", "com.solrilor.provider.km.KMCASTKeyGenerator");
              put("Alg.Alias.KeyGenerator.CAST128", "CAST");
              put("Alg.Alias.KeyGenerator.CAST5", "CAST");
          }
          if (decideEnabled("KeyGenerator.CAST256")) {
              put("KeyGenerator.CAST256", "com.solrilor.provider.km.KMCAST256KeyGenerator");
              put("Alg.Alias.KeyGenerator.CAST6", "CAST256");
          }
          if (decideEnabled("KeyGenerator.Blowfish")) {
              put("KeyGenerator.Blowfish", "com.solrilor.provider.km.KMBlowfishKeyGenerator");
          }
          if (decideEnabled("KeyGenerator.Serpent")) {
              put("KeyGenerator.Serpent", "com.solrilor.provider.km.KMSerpentKeyGenerator");
          }
          if (decideEnabled("KeyGenerator.Twofish")) {
              put("KeyGenerator.Twofish", "com.solrilor.provider.km.KMTwofishKeyGenerator");
          }
          if (decideEnabled("KeyGenerator.HmacSHA1")) {
              put("KeyGenerator.HmacSHA1", "com.solrilor.provider.km.KMHmacSHA1KeyGenerator");
          }
          if (decideEnabled("KeyGenerator.HmacMD5")) {
              put("KeyGenerator.HmacMD5", "com.solrilor.provider.km.KMHmacMD5KeyGenerator");
          }
          if (decideEnabled("KeyGenerator.HmacTiger")) {
              put("KeyGenerator.HmacTiger", "com.solrilor.provider.km.KMHmacTigerKeyGenerator");
          }
          if (decideEnabled("KeyGenerator.HmacRIPEMD160")) {
              put("KeyGenerator.HmacRIPEMD160", "com.solrilor.provider.km.KMHmacRIPEMD160KeyGenerator");
          }
          
          if (decideEnabled("KeyGenerator.HmacSHA224")) {
              put("KeyGenerator.HmacSHA224", "com.solrilor.provider.km.KMHmacSHA224KeyGenerator");
          }
          if (decideEnabled("KeyGenerator.HmacSHA256")) {
              put("KeyGenerator.HmacSHA256", "com.solrilor.provider.km.KMHmacSHA256KeyGenerator");
          }
          if (decideEnabled("KeyGenerator.HmacSHA384")) {
              put("KeyGenerator.HmacSHA384", "com.solrilor.provider.km.KMHmacSHA384KeyGenerator");
          }
          if (decideEnabled("KeyGenerator.HmacSHA512")) {
              put("KeyGenerator.HmacSHA512", "com.solrilor.provider.km.KMHmacSHA512KeyGenerator");
          }

          if (decideEnabled("KeyGenerator.ArcFour")) {
              put("KeyGenerator.ArcFour", "com.solrilor.provider.km.KMArcFourKeyGenerator");
              put("Alg.Alias.KeyGenerator.RC4", "ArcFour");
              put("Alg.Alias.KeyGenerator.OID.1.2.840.113549.3.4", "ArcFour");
              put("Alg.Alias.KeyGenerator.1.2.840.113549.3.4", "ArcFour");
          }

          // Both key stores are always registered, whatever the announce mode and the enable and
          // disable lists say.
          put("KeyStore.solriLor.sworld", "com.solrilor.provider.km.KMKeyStore");
          put("KeyStore.JKS", "com.solrilor.provider.km.JKSKeyStore");

          if (decideEnabled("KeyAgreement.DH")) {
              put("KeyAgreement.DH", "com.solrilor.provider.nCDHKeyAgreement");
              put("Alg.Alias.KeyAgreement.Diffie-Hellman", "DH");
              put("Alg.Alias.KeyAgreement.DiffieHellman", "DH");
          }
          
          if (decideEnabled("KeyAgreement.ECDH")) {
              put("KeyAgreement.ECDH", "com.solrilor.provider.nCECDHKeyAgreement");
              put("Alg.Alias.KeyAgreement.ECDiffie-Hellman", "ECDH");
              put("Alg.Alias.KeyAgreement.ECDiffieHellman", "ECDH");
          }

          if (decideEnabled("Mac.HmacSHA1")) {
              put("Mac.HmacSHA1", "com.solrilor.provider.nCHmacSHA1");
          }
          if (decideEnabled("Mac.HmacMD5")) {
              put("Mac.HmacMD5", "com.solrilor.provider.nCHmacMD5");
          }
          if (decideEnabled("Mac.HmacTiger")) {
              put("Mac.HmacTiger", "com.solrilor.provider.nCHmacTiger");
          }
          if (decideEnabled("Mac.HmacRIPEMD160")) {
              put("Mac.HmacRIPEMD160", "com.solrilor.provider.nCHmacRIPEMD160");
          }
          
          if (decideEnabled("Mac.HmacSHA224")) {
              put("Mac.HmacSHA224", "com.solrilor.provider.nCHmacSHA224");
          }
          if (decideEnabled("Mac.HmacSHA256")) {
              put("Mac.HmacSHA256", "com.solrilor.provider.nCHmacSHA256");
          }
          if (decideEnabled("Mac.HmacSHA384")) {
              put("Mac.HmacSHA384", "com.solrilor.provider.nCHmacSHA384");
          }
          if (decideEnabled("Mac.HmacSHA512")) {
              put("Mac.HmacSHA512", "com.solrilor.provider.nCHmacSHA512");
          }


          if (decideEnabled("MessageDigest.MD5")) {
              put("MessageDigest.MD5", "com.solrilor.provider.nCHashMD5");
          }
          if (decideEnabled("MessageDigest.SHA1")) {
              put("MessageDigest.SHA1", "com.solrilor.provider.nCHashSHA1");
              put("Alg.Alias.MessageDigest.SHA-1", "SHA1");
              put("Alg.Alias.MessageDigest.SHA", "SHA1");
          }
          if (decideEnabled("MessageDigest.RIPEMD160")) {
              put("MessageDigest.RIPEMD160", "com.solrilor.provider.nCHashRIPEMD160");
          }
          
          if (decideEnabled("MessageDigest.SHA224")) {
              put("MessageDigest.SHA224", "com.solrilor.provider.nCHashSHA224");
              put("Alg.Alias.MessageDigest.SHA-224", "SHA224");
          }

          if (decideEnabled("MessageDigest.SHA256")) {
              put("MessageDigest.SHA256", "com.solrilor.provider.nCHashSHA256");
              put("Alg.Alias.MessageDigest.SHA-256", "SHA256");
          }

          if (decideEnabled("MessageDigest.SHA384")) {
              put("MessageDigest.SHA384", "com.solrilor.provider.nCHashSHA384");
              put("Alg.Alias.MessageDigest.SHA-384", "SHA384");
          }

          if (decideEnabled("MessageDigest.SHA512")) {
              put("MessageDigest.SHA512", "com.solrilor.provider.nCHashSHA512");
              put("Alg.Alias.MessageDigest.SHA-512", "SHA512");
          }

          if (decideEnabled("MessageDigest.Tiger")) {
              put("MessageDigest.Tiger", "com.solrilor.provider.nCHashTiger");
          }

          if (decideEnabled("SecretKeyFactory.DES")) {
              put("SecretKeyFactory.DES", "com.solrilor.provider.DESSecretKeyFactoryImpl");
          }
          if (decideEnabled("SecretKeyFactory.DES2")) {
              put("SecretKeyFactory.DES2", "com.solrilor.provider.DES2SecretKeyFactoryImpl");
          }
          if (decideEnabled("SecretKeyFactory.DESede")) {
              put("SecretKeyFactory.DESede", "com.solrilor.provider.DESedeSecretKeyFactoryImpl");
          }

          // Returns null because the result of the PrivilegedAction is never used.
          Utils.getDebug().debugFuncEnd(df, solriLorKM.class, null);
          return null;
        }
      });
  }

  /*
   * Algorithm enabling/disabling support routines
   */

  /**
   * Decides whether a given algorithm should be enabled or disabled.
   * Algorithms can be forced on or off. If an algorithm is forced on
   * or off, that is what is used. Otherwise the announce mode is
   * checked. If it's on or off then that is used. If the announce mode
   * is automatic, then on VM 1.5 or later the algorithm is enabled if
   * the firmware fully supports it; on older VMs it is disabled.
   * @param algorithm the provider name of the algorithm we want to know about
   * @returns true if the algorithm should be announced by the provider
   */
  boolean decideEnabled(String algorithm) {
      // Forced off wins over forced on: a name that appears in both the enable and disable lists
      // is disabled. Matching ignores case, so "cipher.rsa" matches "Cipher.RSA".
      if (isForcedOff(algorithm)) {
          return false;
      } else if (isForcedOn(algorithm)) {
          return true;
      } else {
          // Reached only for names in neither list. The announce mode is read again from the
          // system property on every call.
          int announceMode = getAnnounceMode();
          if (announceMode == ANNOUNCE_OFF) {
              return false;
          } else if (announceMode == ANNOUNCE_ON) {
              return true;
          } else {
                VersionNumber vm = getVMVersionNumber();
                VersionNumber v5 = new VersionNumber(1,5,0);
                // compare is called on vm with vm and v5 as arguments, and a result of zero or
                // more means the VM is 1.5 or later. For example, specification "1.6" gives 1.6.0,
                // which is not below 1.5.0, so firmware support decides.
                if (vm.compare(vm, v5) >= 0) {
                    return FirmwareAutodetect.isFullySupported(algorithm);
                } else {
                    // For example, specification "1.4" gives 1.4.0, which is below 1.5.0, so auto
                    // mode leaves the algorithm out.
                    return false;
                }
            }
        }
    }

  /**
   * Gets the announce mode to be used. The announce mode is determined by
   * com.solrilor.provider.announcemode, which can be auto, on or off.
   * @returns the current announce mode.
   */
  private int getAnnounceMode() {
      // A missing property defaults to AUTO. Matching ignores case, and any other value, such as
      // "yes" or "true", is treated as OFF.
      String mode = System.getProperty("com.solrilor.provider.announcemode", "AUTO");
      if (mode.equalsIgnoreCase("AUTO")) {
          return ANNOUNCE_AUTO;
      } else if (mode.equalsIgnoreCase("ON")) {
          return ANNOUNCE_ON;
      } else {
          return ANNOUNCE_OFF;
      }
    }

  /**
   * Reads the com.solrilor.provider.enable and com.solrilor.provider.disable
   * system properties into the arrays of forced on and forced off algorithms.
   */           
  private void updateForcedAlgorithms() {
      String forcedOnProperty = System.getProperty("com.solrilor.provider.enable", "");
      // Both lists are comma-separated; for example, "Cipher.RSA, Mac.HmacMD5" becomes two entries
      // once trimmed.
      forcedOnAlgorithms = forcedOnProperty.split(",");
      String forcedOffProperty = System.getProperty("com.solrilor.provider.disable", "");
      forcedOffAlgorithms = forcedOffProperty.split(",");
        
      /* Trim any whitespace from the array elements */
      for (int i = 0; i < forcedOnAlgorithms.length; i++) {
          // Trimming lets users put spaces after commas. Apart from case, names are compared
          // exactly as written.
          forcedOnAlgorithms[i] = forcedOnAlgorithms[i].trim();
      }
      for (int i = 0; i < forcedOffAlgorithms.length; i++) {
          forcedOffAlgorithms[i] = forcedOffAlgorithms[i].trim();
      }
  }

    /**
     * Returns true if the named algorithm has been forced on,
     * false otherwise.
     * @param algorithm the algorithm_provider name whose enabling status
     * we wish to know about. E.g. Cipher.RSA
     */
  private boolean isForcedOn(String algorithm) {
      // A linear scan that ignores case. A name must match the full provider key, such as
      // "Cipher.RSA", not just "RSA".
      for (int i = 0; i < forcedOnAlgorithms.length; i++) {
          if (forcedOnAlgorithms[i].equalsIgnoreCase(algorithm)) {
              return true;
          }
      }
      return false;
  }

  /**
   * Returns true if the named algorithm has been forced off,
   * false otherwise.
   * @param algorithm the algorithm_provider name whose enabling status
   * we wish to know about.
   */
  private boolean isForcedOff(String algorithm) {
      // Mirrors isForcedOn over the disable list. decideEnabled checks this one first, which is
      // what gives disabling its priority.
      for (int i = 0; i < forcedOffAlgorithms.length; i++) {
          if (forcedOffAlgorithms[i].equalsIgnoreCase(algorithm)) {
              return true;
          }
      }
      
      return false;
  }

  /**
   * Returns the VersionNumber object representing the current VM
   * @returns the VersionNumber of the current VM
   */
  private VersionNumber getVMVersionNumber() {

      // "1.4" to "1.7" are recognised exactly; any later specification ("1.8", "9", "11", ...)
      // counts as later than 1.7.
      String version = System.getProperty("java.specification.version");
      
      if (version.equals("1.4")) {
          return new VersionNumber(1,4,0);
      } else if (version.equals("1.5")) {
            return new VersionNumber(1,5,0);
      } else if (version.equals("1.6")) {
            return new VersionNumber(1,6,0);
      } else if (version.equals("1.7")) {
            return new VersionNumber(1,7,0);
        } else {
        // Any other value is a later VM, e.g. "1.8" or "11", so decideEnabled asks the firmware.
        return new VersionNumber(1,8,0);
    }      
  }

}
