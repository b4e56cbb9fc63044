package com.solrilor.provider;

import com.solrilor.km.nfkm.Module;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.provider.km.solriLorKM;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Used to autodetect the firmware version of the modules installed
 * and detect which mechanisms each module can support
 *
 */
public class FirmwareAutodetect {

  /**
   * Read once by update(), so a later change of FIPS mode is not seen.
   */
  private static boolean fStrictFIPS;                                 //Running in strict FIPS mode
  private static Module[] fModules;                                         //List of all usable modules

  private static NFConnection fConnection;

  /**
   * Feature word per module, keyed by the module ID's value. Only modules that answered the
   * enquiry in autodetect() have an entry.
   */
  private static Hashtable<Long,Long> moduleFeatures;

  private static Hashtable<String, LinkedList<Module>> mechanismModules;    //Maps mechanisms to the modules that can support it

  private static Hashtable<String, LinkedList<Availability>> fFirmwareAvailability; //Maps algorithms to firmware version and availability info.
  private static String[] fFIPSDisallowedMechs;                            //Mechanisms disallowed under FIPS

  static {
    // Mechanisms not available in any firmware
    LinkedList<Availability> defaultOff = new LinkedList<Availability>();
    // These lists are shared by many keys, so changing one list changes every mechanism that uses
    // it. Each list starts at 0.0.0 as the baseline, and later entries must be in ascending
    // version order.
    defaultOff.add(new Availability(false, new VersionNumber(0,0,0)));

    LinkedList<Availability> v9Added = new LinkedList<Availability>();
    v9Added.add(new Availability(false, new VersionNumber(0,0,0)));
    v9Added.add(new Availability(true, new VersionNumber(2,18,15)));

    LinkedList<Availability> v10Added = new LinkedList<Availability>();
    v10Added.add(new Availability(false, new VersionNumber(0,0,0)));
    v10Added.add(new Availability(true, new VersionNumber(2,22,6)));

    LinkedList<Availability> v11Removed = new LinkedList<Availability>();
    v11Removed.add(new Availability(true, new VersionNumber(0,0,0)));
    v11Removed.add(new Availability(false, new VersionNumber(2,33,60)));

    LinkedList<Availability> v11Added = new LinkedList<Availability>();
    v11Added.add(new Availability(false, new VersionNumber(0,0,0)));
    v11Added.add(new Availability(true, new VersionNumber(2,33,60)));

    // Remember any mechanisms that are removed between 10 and 11
    fFirmwareAvailability = new Hashtable<String, LinkedList<Availability>>();
    // Keys are matched exactly and case-sensitively, unlike the case-insensitive FIPS list below.
    fFirmwareAvailability.put("Signature.MD5withRSA", v11Removed);
    fFirmwareAvailability.put("Cipher.Blowfish", v11Removed);
    fFirmwareAvailability.put("Cipher.CAST", v11Removed);
    fFirmwareAvailability.put("Cipher.Serpent", v11Removed);
    fFirmwareAvailability.put("Cipher.Twofish", v11Removed);
    fFirmwareAvailability.put("KeyGenerator.Blowfish", v11Removed);
    fFirmwareAvailability.put("KeyGenerator.CAST", v11Removed);
    fFirmwareAvailability.put("KeyGenerator.Serpent", v11Removed);
    fFirmwareAvailability.put("KeyGenerator.Twofish", v11Removed);

    // Remember any mechanisms that are added between 10 and 11
    fFirmwareAvailability.put("Signature.RSAPSS",v11Added);
    fFirmwareAvailability.put("MessageDigest.SHA224",v11Added);
    fFirmwareAvailability.put("Mac.HmacSHA224",v11Added);
    fFirmwareAvailability.put("KeyGenerator.HmacSHA224",v11Added);
    
    fFirmwareAvailability.put("Mac.AES",v11Added);
    fFirmwareAvailability.put("Cipher.AES/GCM",v11Added);
    
    fFirmwareAvailability.put("Cipher.ARIA",v11Added);
    fFirmwareAvailability.put("Cipher.Camellia",v11Added);

    // Remember any mechanisms that are added between 9 and 10
    fFirmwareAvailability.put("MessageDigest.SHA256", v9Added);
    fFirmwareAvailability.put("MessageDigest.SHA384", v9Added);
    fFirmwareAvailability.put("MessageDigest.SHA512", v9Added);

    fFirmwareAvailability.put("Signature.SHA224withRSA", v11Added);
    fFirmwareAvailability.put("Signature.SHA256withRSA", v11Added);
    fFirmwareAvailability.put("Signature.SHA384withRSA", v11Added);
    fFirmwareAvailability.put("Signature.SHA512withRSA", v11Added);

    fFirmwareAvailability.put("Signature.SHA224withDSA", v11Added);
    fFirmwareAvailability.put("Signature.SHA256withDSA", v11Added);
    fFirmwareAvailability.put("Signature.SHA384withDSA", v11Added);
    fFirmwareAvailability.put("Signature.SHA512withDSA", v11Added);

    fFirmwareAvailability.put("Signature.SHA1withRSAandMGF1", v11Added);
    fFirmwareAvailability.put("Signature.SHA224withRSAandMGF1", v11Added);
    fFirmwareAvailability.put("Signature.SHA256withRSAandMGF1", v11Added);
    fFirmwareAvailability.put("Signature.SHA384withRSAandMGF1", v11Added);
    fFirmwareAvailability.put("Signature.SHA512withRSAandMGF1", v11Added);
    fFirmwareAvailability.put("Signature.RIPEMD160withRSAandMGF1",v11Added);

    fFirmwareAvailability.put("KeyFactory.ECDSA", v11Added);
    fFirmwareAvailability.put("KeyFactory.ECDH", v11Added);

    fFirmwareAvailability.put("KeyAgreement.ECDH", v11Added);

    fFirmwareAvailability.put("KeyPairGenerator.ECDSA", v11Added);
    fFirmwareAvailability.put("KeyPairGenerator.ECDH", v11Added);

    fFirmwareAvailability.put("Signature.SHA1withECDSA", v11Added);
    fFirmwareAvailability.put("Signature.SHA224withECDSA", v11Added);
    fFirmwareAvailability.put("Signature.SHA256withECDSA", v11Added);
    fFirmwareAvailability.put("Signature.SHA384withECDSA", v11Added);
    fFirmwareAvailability.put("Signature.SHA512withECDSA", v11Added);

    // Remember other mechanisms
    fFirmwareAvailability.put("MessageDigest.MD5",defaultOff);
    // A single off entry from 0.0.0 means the table never marks these as available. isSupported
    // therefore returns false for them whenever at least one usable module exists.
    fFirmwareAvailability.put("MessageDigest.SHA1",defaultOff);

    //These mechanisms are not allowed under strict fips mode, but
    //can still be supported by the firmware
    fFIPSDisallowedMechs = new String[] {
        "Cipher.ArcFour",
        "Cipher.CAST256",
        "Cipher.DES",
        "KeyGenerator.ArcFour",
        "KeyGenerator.CAST256",
        "KeyGenerator.DES",
        "KeyGenerator.HmacMD5",
        "KeyGenerator.HmacRIPEMD160",
        "KeyGenerator.HmacTiger",
        "Mac.HmacMD5",
        "Mac.HmacRIPEMD160",
        "Mac.HmacTiger",
        "MessageDigest.MD5",
        "MessageDigest.RIPEMD160",
        "MessageDigest.Tiger",
        "Signature.RIPEMD160withRSA",
        "Signature.RIPEMD160withRSAandMGF1",
        "SecretKeyFactory.DES2",
        "SecretKeyFactory.DES",
        "SecretKeyFactory.DESede"
    };
  }

  /**
   * Builds the autodetect info on first use
   */
  public static void update() {
    // Only the first call does the work. Later calls reuse the cached tables, so modules added or
    // changed afterwards are not seen.
    if (mechanismModules == null) {
      try {
        Module[] modules = solriLorKM.getSW().getModules();
        LinkedList<Module> availableModules = new LinkedList<Module>();
        //Only add usable modules
        for(Module module: modules) {
          // Unusable modules are dropped here and never count against the all-modules checks.
          if(module.isUsable()) {
            availableModules.add(module);
          }
        }
        fModules = new Module[availableModules.size()];
        for(int i=0; i<availableModules.size(); i++) {
          fModules[i] = availableModules.get(i);
        }
        fStrictFIPS = solriLorKM.getSW().isStrictFips140();
      } catch (NFException e) {
        mechanismModules= new Hashtable<String, LinkedList<Module>>();
        fModules = new Module[0];
      }
      fConnection = solriLorKM.getConnection();
      // autodetect() reads fModules and fConnection, so both must be set before this call.
      mechanismModules = autodetect();
    }
  }

  /**
   * Checks if a mechanism is supported by all usable modules
   * 
   * @param algorithm mechanism to check if it is supported
   * @return <code>true</code> if the mechanism is supported, <code>false</code> otherwise
   */
  public static boolean isFullySupported(String algorithm) {
    update();
    
    // Disallow mechanisms that are disallowed under FIPS
    if(fStrictFIPS && disallowedByFIPS(algorithm)) {
      return false;
    }

    // Check that the mechanism can be supported by all the modules
    LinkedList<Module> capableModules = mechanismModules.get(algorithm);
       
    // A null list means the name is not in the availability table.
    if(capableModules==null) {
      return true;    //If not in the hashtable then supported on all modules
    }
    
    // With no usable modules this loop is skipped, and every mechanism not barred by FIPS reports
    // true.
    for(int i=0; i<fModules.length; i++) {
      if(!capableModules.contains(fModules[i])) {
        return false;
      }
      
      // Any name containing ECDH or ECDSA, e.g. "Signature.SHA256withECDSA", also needs bit 0x200
      // in every module's feature word. A module with no recorded features fails.
      if(algorithm.contains("ECDH") || algorithm.contains("ECDSA")) {
        long moduleId = fModules[i].getID().value;
        Long features = moduleFeatures.get(moduleId);
        if(features ==null || (features.longValue() & 0x00200) == 0) {
          return false;
        }
      }
    }
    
    return true;
  }

  /**
   * Checks if a mechanism is supported by the firmware of all usable modules,
   * regardless of the FIPS mode
   * 
   * @param algorithm mechanism to check if it is supported
   * @return <code>true</code> if the mechanism is supported, <code>false</code> otherwise
   */
  public static boolean isSupported(String algorithm) throws IllegalArgumentException {
    update();

    // Check that the mechanism can be supported by all the modules
    LinkedList<Module> capableModules = mechanismModules.get(algorithm);
    if(capableModules==null) {
      // Unlisted names count as supported. The 0x200 feature bit is not checked here.
      return !fFirmwareAvailability.containsKey(algorithm);   //If not in the hashtable then supported on all modules
    }
    for(int i=0; i<fModules.length; i++) {
      if(!capableModules.contains(fModules[i])) {
        return false;
      }
    }

    return true;
  }

  /**
   * Checks if a mechanism is allowed under strict FIPS mode
   * 
   * @param algorithm mechanism to check if it is allowed under FIPS
   * @return <code>true</code> if the mechanism is allowed, <code>false</code> otherwise
   */
  public static boolean isSupportedByFips(String algorithm) throws IllegalArgumentException {
    update();
    // Disallow mechanisms that are disallowed under FIPS
    if(fStrictFIPS && disallowedByFIPS(algorithm)){
      return false;
    }

    // Reached for every name when strict FIPS is off.
    return true;
  }

  /**
   * Checks which slots the mechanism can be used on, if the mechanism
   * is supported by the KM or the autodetect information does not exist
   * on the mechanism being used then all slots are returned as potential modules
   *
   * @param algorithm mechanism to check if it is supported
   * @return the modules that can be used for the mechanism
   */
  public static LinkedList<Module> getCapableModules(String algorithm) throws IllegalArgumentException {
    update();
    // Disallow mechanisms that are disallowed under FIPS
    if(fStrictFIPS && disallowedByFIPS(algorithm)){
      // An empty list, so callers have no module to try.
      return new LinkedList<Module>();
    }

    // Check which modules can be supported
    LinkedList<Module> capableList = mechanismModules.get(algorithm);
    LinkedList<Module> list=null;
    // Unlisted mechanisms may use every usable module.
    if(capableList==null) {
      //If not in the hashtable then supported on all modules
      capableList = new LinkedList<Module>();
      for(Module module:fModules) {
        capableList.add(module);
      }
    }
    // Keep only modules whose feature word has bit 0x200 set. Modules with no feature entry are
    // dropped.
    if(algorithm.contains("ECDH") || algorithm.contains("ECDSA")) {
      list=new LinkedList<Module>();
      for(Module module:capableList) {
        long moduleId = module.getID().value;
          Long features = moduleFeatures.get(moduleId);
          if(features!=null && (features.longValue() & 0x00200) != 0 ) {
            list.add(module);
          }
      }
    } else {
      // Copied, so callers can change the result without touching the cached table.
      list = new LinkedList<Module>(capableList);
    }

    return list;
  }

  /**
   * Checks whether the mechanism is on the list of mechanisms
   * disallowed under strict FIPS mode.
   *
   * @param algorithm that corresponds to the NFast/KM mech
   * @return true if it is disallowed, false otherwise
   */
  private static boolean disallowedByFIPS(String algorithm) {
    // Linear, case-insensitive scan of the disallowed list.
    for (String mech : fFIPSDisallowedMechs) {
      if (mech.equalsIgnoreCase(algorithm)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs the autodetection to find the firmware versions on the module,
   * and then check which module can support each mechanism, based on the table defined
   * in this class
   *
   * @return A table which maps between each mechanism and the modules that can support it using their
   * current firmware versions.
   */
  private static Hashtable<String, LinkedList<Module>> autodetect() {

    // An entry stays null when the enquiry throws UnsupportedOperationException. Such a module is
    // left out of every listed mechanism and gets no feature entry, so the EC checks reject it.
    VersionNumber[] moduleVersions = new VersionNumber[fModules.length];
    
    moduleFeatures = new Hashtable<Long,Long>();

    //Enquire the version of the modules
    for(int module=0; module<moduleVersions.length; module++) {
      try {
        // Single-element arrays act as out-parameters for enquiryModule.
        VersionNumber [] moduleVersion = new VersionNumber [] {new VersionNumber(0, 0, 0)};
        Long [] moduleFeature = new Long [] {new Long(0)};
        Utils.enquiryModule(fConnection, fModules[module].getID(), moduleVersion, moduleFeature);
        moduleVersions[module] = moduleVersion[0];
        moduleFeatures.put(fModules[module].getID().value, moduleFeature[0]);
      } catch(UnsupportedOperationException e) {}   //Version not returned meaning the module cannot be used for this service
    }

    //Find which modules can support which mechanism
    Hashtable<String, LinkedList<Module>> newMechanismModules = new Hashtable<String, LinkedList<Module>>();
    Enumeration<String> e = fFirmwareAvailability.keys();
    while(e.hasMoreElements()) {
      String algorithm = e.nextElement();
      LinkedList<Availability> availabilities = fFirmwareAvailability.get(algorithm);
      LinkedList<Module> availableModules = new LinkedList<Module>();
      for(int module=0; module<fModules.length; module++) {
        if(moduleVersions[module]!=null) {
          //If supported add to availableModules
          boolean available = false;
          // The walk stops at the first entry for which compare is negative, so the last entry
          // passed decides availability. For example, with v11Added a module comparing below
          // 2.33.60 stops at the second entry and keeps false from the 0.0.0 entry.
          for(Availability current:availabilities) {
            VersionNumber currentVersion = current.fromVersion();
            if(currentVersion.compare(moduleVersions[module], currentVersion)<0)
              break;
            available = current.isAvailable();
          }
          if(available) {
            availableModules.add(fModules[module]);
          }
        }
      }
      // Every table key gets a list, possibly empty, so a missing key later means the mechanism is
      // unlisted.
      newMechanismModules.put(algorithm, availableModules);
    }
    return newMechanismModules;
  }
}
