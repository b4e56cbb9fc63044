/*
 * Provides the static helpers that a Java security provider uses to talk to an nFast HSM. It finds
 * a connection either inside the SEE or through solriLorKM, sends commands, and turns failures
 * into provider exceptions. It converts JCA keys into M_KeyData, imports them under a one-group
 * ACL and releases them again. It exports key material to rebuild X.509, PKCS#8 or raw encodings,
 * parameter specs and single key components. It also queries modules for firmware versions. The
 * debug object, the connection, the SEE signer and the encoding-name flag are each created on
 * first use and then shared by every caller. Most methods wrap their work in a matching
 * debugFunc/debugFuncEnd pair.
 */
package com.solrilor.provider;

import com.solrilor.jutils.HexFunctions;
import com.solrilor.km.nfkm.Module;
import com.solrilor.km.nfkm.SecurityWorld;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.NFUtils;
import com.solrilor.nfast.connect.ClientException;
import com.solrilor.nfast.connect.CommandTooBig;
import com.solrilor.nfast.connect.ConnectionClosed;
import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.M_ACL;
import com.solrilor.nfast.marshall.M_Act_Details_OpPermissions;
import com.solrilor.nfast.marshall.M_Action;
import com.solrilor.nfast.marshall.M_AppData;
import com.solrilor.nfast.marshall.M_Bignum;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Certificate;
import com.solrilor.nfast.marshall.M_CertificateList;
import com.solrilor.nfast.marshall.M_Cmd_Args_BignumOp;
import com.solrilor.nfast.marshall.M_Cmd_Args_Destroy;
import com.solrilor.nfast.marshall.M_Cmd_Args_Export;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Cmd_Args_GetLogicalTokenInfo;
import com.solrilor.nfast.marshall.M_Cmd_Args_Import;
import com.solrilor.nfast.marshall.M_Cmd_Args_NewEnquiry;
import com.solrilor.nfast.marshall.M_Cmd_Reply_BignumOp;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Export;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetKeyInfoEx;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GetLogicalTokenInfo;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Import;
import com.solrilor.nfast.marshall.M_Cmd_Reply_NewEnquiry;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_DES2Key;
import com.solrilor.nfast.marshall.M_DES3Key;
import com.solrilor.nfast.marshall.M_DESKey;
import com.solrilor.nfast.marshall.M_DSADiscreteLogGroup;
import com.solrilor.nfast.marshall.M_DiscreteLogGroup;
import com.solrilor.nfast.marshall.M_ECPoint;
import com.solrilor.nfast.marshall.M_EnqVer_Data_One;
import com.solrilor.nfast.marshall.M_EnqVer_Data_Six;
import com.solrilor.nfast.marshall.M_EnquiryDataOne;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyHashAndMech;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_KeyType;
import com.solrilor.nfast.marshall.M_KeyType_Data_DES;
import com.solrilor.nfast.marshall.M_KeyType_Data_DES2;
import com.solrilor.nfast.marshall.M_KeyType_Data_DES3;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_DSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_DSAPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_ECPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_ECPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_RSAPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_Random;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_PermissionGroup;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.M_StackOpVal;
import com.solrilor.nfast.marshall.M_UseLimit;
import com.solrilor.nfast.marshall.MarshallTypeError;
import com.solrilor.nfast.marshall.PrintoutContext;
import com.solrilor.provider.km.solriLorKM;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Every member is static, so the caches below hold a single state for the whole class loader, and
 * every caller sees the same connection and debug sink.
 */
public final class Utils
{
    /**
     * Controls whether getFormat reports PKCS#8 private keys as "PKCS8" instead of "PKCS#8". It is
     * only meaningful once oldEncodingNameSet is true.
     */
    private static boolean oldEncodingName  = false;
    /**
     * Latches after the first getFormat call. The oldEncodingName system property is read once,
     * and later changes to it have no effect.
     */
    private static boolean oldEncodingNameSet = false;

    /**
     * Created lazily by getDebug and never reset, so the debug level and output stream are fixed
     * by the system properties seen on the first call.
     */
    private static Debug dbg = null;
    
    // ACL permission masks used when importing keys
    private static final long MAIN_PERMS = 8317L;
    
    /**
     * These masks are passed as perms to importKey, which places each one unchanged in the single
     * action built by getACL. Several share a value: DSAPUB_PERMS and ECDSAPUB_PERMS are both
     * 8829, and DHPUB_PERMS, ECDHPUB_PERMS and MAIN_PERMS are all 8317.
     */
    public static final long RSAPUB_PERMS  = 9981L;
    public static final long RSAPRIV_PERMS = 13695L;
    public static final long DSAPUB_PERMS  = 8829L;
    public static final long DSAPRIV_PERMS = 12415L;
    public static final long DHPUB_PERMS   = 8317L;
    public static final long DHPRIV_PERMS  = 9597L;
    public static final long SYMKEY_PERMS  = 9727L;
    public static final long HMACKEY_PERMS = 12925L;
    public static final long ECDSAPUB_PERMS  = 8829L;
    public static final long ECDSAPRIV_PERMS = 12415L;
    public static final long ECDHPUB_PERMS   = 8317L;
    public static final long ECDHPRIV_PERMS  = 9597L;

    /**
     * Caches the first certificate returned by NCStartup.getLocalCerts. It stays null outside the
     * SEE, and also when that call returns no certificates, so in those cases the lookup repeats
     * on each getSigner call.
     */
    private static M_KeyHashAndMech signer = null;
    /**
     * Shared by transact and everything built on it. Once set it is never cleared, so the first
     * successful lookup serves every later command.
     */
    private static NFConnection conn = null;
    
    /**
     * Builds the Debug instance on first use from JCECSP_DEBUG, an integer level, and
     * JCECSP_DEBUGFILE, an optional output file. It always returns a non-null Debug, falling back
     * to the default constructor when the level is missing or unparsable or the file cannot be
     * opened.
     */
    public static Debug getDebug()
    {
        if(dbg == null)
        {
            // When the property is absent, the whole setup block is skipped and the default Debug
            // below is used.
            String value = System.getProperty("JCECSP_DEBUG");
            String filename = null; // for debug output
            
            if(value != null)
            {
                // Set debug to stdout.
                OutputStream os = System.out;

                try
                {
                    // A value such as "abc" throws NumberFormatException here, before any file is
                    // opened. dbg stays null and the default Debug is used instead.
                    int debuglevel = Integer.parseInt(value);

                    // The file is consulted only after the level parses, so JCECSP_DEBUGFILE on
                    // its own has no effect.
                    filename = System.getProperty("JCECSP_DEBUGFILE");

                    if(filename != null)
                        os = new FileOutputStream(filename);

                    // The PrintStream is created with autoflush on, so each debug line reaches
                    // stdout or the file without waiting for a buffer to fill.
                    dbg = new Debug(new PrintoutContext(new PrintStream(os,
                                             true))
                                    , debuglevel);
                }
                catch(IOException e)
                {
                    // The error is printed without a trailing newline, and dbg is still null at
                    // this point, so the default Debug below takes over.
                    System.err.print("Error opening file " + filename +
                                     ": " + e.getMessage());
                }
                catch(NumberFormatException e)
                {
                    // dbg is left as null.
                }
            }

            // This covers every failure path above as well as the case where no property is set.
            if(dbg==null)
                dbg = new Debug();

            // Report String version as first debug message.
            dbg.reportDebugMessage(1, "jcecsp version = " + jcecspversion.versionString());
        }
        // The version message above runs only once, when dbg is first created. Later calls return
        // the cached instance.
        return dbg;
    }    
    
    /**
     * Tells whether this class is running in the SEE world
     * @return <code>true</code> if running in the SEE world.
     */
    public static boolean inSEE()
    {
        int df = getDebug().debugFunc(Utils.class, "inSEE");

        String prop = System.getProperty("com.solrilor.see.runningStdJVM");
        // Only the exact, case-sensitive string "true" counts. A missing property gives null, and
        // "TRUE" or "yes" are both treated as outside the SEE.
        boolean result = "true".equals(prop);

        getDebug().debugFuncEnd(df, Utils.class, new Boolean(result));

        return result;
    }
    
    /**
     * Gets the SEE world's dynamically generated certificate.
     * @return The certificate.
     */
    public static M_KeyHashAndMech getSigner()
    {
        int df = getDebug().debugFunc(Utils.class, "getSigner");

        // Once a signer is cached, this branch is skipped and no further reflection or SEE check
        // happens.
        if (signer == null)
        {
            // Outside the SEE no lookup is made, and the method returns null. addCerts treats a
            // null signer as a request to add no certificates.
            if (inSEE())
            {

                try 
                {
                    // NCStartup is looked up by name, so this class has no compile-time dependency
                    // on the SEE classes.
                    java.lang.Class c = java.lang.Class.forName("com.solrilor.see.world.NCStartup");
                    java.lang.reflect.Method m = c.getMethod("getLocalCerts");
                    M_KeyHashAndMech[] signers = (M_KeyHashAndMech[]) m.invoke(null);
                    // A null or empty array leaves signer null. Otherwise only the first
                    // certificate is kept and any others are ignored.
                    signer = (signers == null || signers.length == 0) ? null : signers[0];

                } 
                catch (Exception e) 
                {
                    // Every reflection failure, including an exception thrown inside
                    // getLocalCerts, is reported as an nCCommunicationException that keeps the
                    // original as its cause.
                    throw new nCCommunicationException 
                        ("Exception trying to get the local certificates: " + e.getMessage(), e);
                }
            }
        }
        
        getDebug().debugFuncEnd(df, Utils.class, signer);

        return signer;
    }

    public static NFConnection getConnection()
    {
        int df = getDebug().debugFunc(Utils.class, "getConnection");

        try {
            
            // The connection is resolved once. Later calls return the cached object without
            // checking whether it is still open.
            if (conn == null)
            {
                if (inSEE())
                {
                    try {
                        // Inside the SEE the connection comes from NCStartup. Outside, it comes
                        // from solriLorKM. Both are looked up by name.
                        java.lang.Class c = java.lang.Class.forName("com.solrilor.see.world.NCStartup");
                        java.lang.reflect.Method m = c.getMethod("getConnection");
                        // invoke(null) calls a static method. The result is cast to NFConnection,
                        // so a different return type ends up in the generic catch below.
                        conn = (NFConnection) m.invoke(null);
                    } 
                    catch (Exception e) 
                    {
                        System.err.println("ERROR: whilst getting world's connection");
                        e.printStackTrace();
                        // The stack trace goes to stderr here because the exception thrown next
                        // carries neither the message nor the cause.
                        throw new nCCommunicationException("Could not get world's connection");
                    }
                }
                else
                {
                    try 
                    {
                        // This is the path outside the SEE: solriLorKM.getConnection is reached by
                        // name in the same way NCStartup is above.
                        java.lang.Class c = java.lang.Class.forName("com.solrilor.provider.km.solriLorKM");
                        java.lang.reflect.Method m = c.getMethod("getConnection");
                        conn = (NFConnection) m.invoke(null);
                    }
                    catch (java.lang.reflect.InvocationTargetException e) 
                    {
                        // Reports the exception thrown by solriLorKM.getConnection itself, not the
                        // reflection wrapper.
                        throw new nCCommunicationException(e.getTargetException().toString());
                    }
                    catch (Exception e) 
                    {
                        // This branch covers class-loading, lookup and access failures. The
                        // original exception is dropped and only this fixed message is passed on.
                        throw new nCCommunicationException("Could not get world's connection");
                    }
                }
            }
            
            getDebug().debugFuncEnd(df, Utils.class, conn);

            return conn;
        }
        catch(nCRuntimeException e)
        {
            // Any nCRuntimeException raised above is logged to the debug trace and then rethrown
            // unchanged, so callers still see the original exception.
            getDebug().debugFuncException(df, e);
            throw e;
        }
    }
    
    /**
     * Builds and returns a new M_ModuleID with value 1 on every call, without consulting the
     * connection.
     */
    public static M_ModuleID _getModuleID()
    {
        int df = getDebug().debugFunc(Utils.class, "getModuleID");
        
        M_ModuleID ret = new M_ModuleID(1);
        
        getDebug().debugFuncEnd(df, Utils.class, ret);

        return ret;
    }

    /**
     * Attaches a one-entry certificate list naming the signer's key hash to command c and sets
     * flag bit 4L. importKey sets the same bit whenever it attaches a certificate list.
     */
    static void addCerts (M_Command c, M_KeyHashAndMech signer)
    {
        int df = getDebug().debugFunc(Utils.class, "addCerts", c, signer);

        // A null signer, which is what getSigner returns outside the SEE, leaves the command's
        // flags and certs untouched.
        if (signer != null) {
            c.flags |= 4L;
            c.certs = new M_CertificateList ();
            // Any certificate list already on the command is replaced rather than extended.
            c.certs.certs = new M_Certificate [] {new M_Certificate ()};
            c.certs.certs [0].keyhash = signer.hash;
            c.certs.certs [0].type = 3L;
        }

        getDebug().debugFuncEnd(df, Utils.class);
    }
    
    /**
     * Strict form of transact: canfail is false, so any reply with a non-zero status becomes an
     * nCCommunicationException instead of being returned.
     */
    public static M_Reply transact(M_Command c)
    {
        int df = getDebug().debugFunc(Utils.class, "transact", c);

        M_Reply result = transact(c, false);

        getDebug().debugFuncEnd(df, Utils.class, result);

        return result;
    }
    
    /**
     * Issues a command to the HSM.
     * @param canfail whether we are expecting the command to possibly return an error.
     * @return reply from the HSM.
     * @throws nCCommunicationException if there is some problem using the connection, or if
     * the reply is not successful and the canfail argument is <code>false</code>.
     */
    public static M_Reply transact (M_Command c, boolean canfail)
    {
        int df = getDebug().debugFunc(Utils.class, "transact", c, new Boolean(canfail));

        try {

            M_Reply r = null;

            try {
                // Each of the four client-side failures is rethrown as an
                // nCCommunicationException. The message is prefixed with the failure's class name
                // and the cause is kept.
                r = getConnection().transact (c);
            } catch (MarshallTypeError e) {
                throw new nCCommunicationException("MarshallTypeError in transact: "+e.getMessage(), e);
            } catch (ConnectionClosed e) {
                throw new nCCommunicationException("ConnectionClosed in transact: "+e.getMessage(), e);
            } catch (CommandTooBig e) {
                throw new nCCommunicationException("CommandTooBig in transact: "+e.getMessage(), e);
            } catch (ClientException e) {
                throw new nCCommunicationException("ClientException in transact: "+e.getMessage(), e);
            }

            // The message starts with "Error in transact: " followed by NFUtils.errorString.
            // exportKey matches on this exact prefix to recognise AccessDenied, so changing the
            // wording here changes how exportKey classifies failures.
            if (canfail == false && r.status != 0L)
                throw new nCCommunicationException
                    ("Error in transact: " + 
                     NFUtils.errorString (r.status, r.errorinfo));
            
            getDebug().debugFuncEnd(df, Utils.class, r);

            // With canfail true, a failing status is returned to the caller, who must then check
            // r.status before casting r.reply.
            return r;
        }
        catch(nCRuntimeException e)
        {
            getDebug().debugFuncException(df, e);
            throw e;
        }
    }

    /**
     * Returns the certificate list that importKey attaches to its command. It is null inside the
     * SEE; outside, it is fetched from solriLorKM by reflection on every call, with no caching.
     */
    private static M_CertificateList getFipsCertificate ()
    {
        int df = getDebug().debugFunc(Utils.class, "getFipsCertificate");

        if (Utils.inSEE()) 
        {
            // no FIPS certificate is used inside the SEE
            getDebug().debugFuncEnd(df, Utils.class, null);
            return null;
        }
        else
        {
            try {
                java.lang.Class c = java.lang.Class.forName("com.solrilor.provider.km.solriLorKM");
                // getDeclaredMethod finds only a method declared by solriLorKM itself, not an
                // inherited one.
                java.lang.reflect.Method m = c.getDeclaredMethod("getFipsCertificate");
                // The static method is invoked with a null target, and its result is passed
                // straight through, null included.
                M_CertificateList result = (M_CertificateList) m.invoke(null);

                getDebug().debugFuncEnd(df, Utils.class, result);

                return result;
            }
            catch (java.lang.reflect.InvocationTargetException e)
            {
                // The message comes from the exception thrown inside
                // solriLorKM.getFipsCertificate, not from the reflection wrapper, and no cause is
                // attached.
                throw new nCCommunicationException(e.getTargetException().toString());
            }
            catch (Exception e)
            {
                throw new nCCommunicationException
                    ("Exception trying to get the FIPS certificate: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Loads keydata into the HSM with an ACL built from perms, and returns the new key's ID.
     * Typical callers pass the result of getKeyData together with one of the *_PERMS masks. The
     * returned ID can later be released through destroy.
     */
    public static M_KeyID importKey(M_KeyData keydata, long perms)
        throws InvalidKeyException
    {
        int df = getDebug().debugFunc(Utils.class, "importKey");

        M_Command  command = new M_Command();
        M_Cmd_Args_Import args = new M_Cmd_Args_Import();

        command.cmd = 11L;
        command.args = args;
        // A non-null FIPS certificate list turns on flag bit 4L, the same bit that addCerts sets.
        // Inside the SEE the list is null and the flags are left alone.
        command.certs = getFipsCertificate ();
        if (command.certs != null)
            command.flags |= 4L;

        // The whole ACL is a single permission group holding the given perms, with no use limits.
        args.acl = getACL(perms);
        args.appdata = new M_AppData();
        // The application data is a new 64-byte array, which Java fills with zeros.
        args.appdata.value = new byte[64];
        args.data = keydata;
        // The import names module 0 directly; it does not use _getModuleID, which returns 1.
        args.module = new M_ModuleID(0L);

        // canfail is true, so a failing status comes back here and is reported as an
        // InvalidKeyException, which matches this method's declared exception, rather than an
        // nCCommunicationException.
        M_Reply reply = transact(command, true);

        if (reply.status != 0L)
            throw new InvalidKeyException
                ("Error importing key: " + 
                 NFUtils.errorString (reply.status, reply.errorinfo));
        
        // The reply is cast only after the status check, because a failed reply need not carry an
        // Import body.
        M_Cmd_Reply_Import res =
            (M_Cmd_Reply_Import)reply.reply;
        
        getDebug().debugFuncEnd(df, Utils.class, res.key);

        return res.key;
    }
    
    /**
     * Builds an ACL with exactly one permission group: flags 0, an empty use-limit array, and a
     * single action of type 1 whose details carry perms unchanged. A new ACL is built on every
     * call.
     */
    private static M_ACL getACL(long perms)
    {
        int df = getDebug().debugFunc(Utils.class, "getACL");

        M_ACL acl = new M_ACL();

        acl.groups = new M_PermissionGroup[1];
        acl.groups[0] = new M_PermissionGroup();
        acl.groups[0].flags = 0L;
        // An empty array rather than null is set here, so the marshalled group always has a limits
        // list, even if it has no entries.
        acl.groups[0].limits = new M_UseLimit[0];
        acl.groups[0].actions = new M_Action[1];
        acl.groups[0].actions[0] = new M_Action();
        acl.groups[0].actions[0].type = 1L;
        M_Act_Details_OpPermissions details =
            new M_Act_Details_OpPermissions();
        acl.groups[0].actions[0].details = details;
        details.perms = perms;
        
        getDebug().debugFuncEnd(df, Utils.class, acl);

        return acl;
        
    }
    
    /**
     * Sends a Destroy command for keyid. A null keyid is a no-op. Because it uses the strict
     * transact, a rejected destroy throws nCCommunicationException instead of failing silently.
     */
    public static void destroy(M_KeyID keyid)
    {
        int df = getDebug().debugFunc(Utils.class, "destroy", keyid);

        if (keyid != null) {
            M_Command c = new M_Command();
            M_Cmd_Args_Destroy args = new M_Cmd_Args_Destroy();
            
            c.cmd = 14L;
            c.args = args;
            args.key = keyid;
            
            transact(c);
            
            // The message is logged at level 4, so it appears only when JCECSP_DEBUG is 4 or
            // higher, assuming Debug filters by level.
            getDebug().reportDebugMessage(4, "destroyed " + keyid.value);
        }
        
        getDebug().debugFuncEnd(df, Utils.class);
    }
    
    /**
     * Asks the HSM about a logical token and reports whether it should be treated as unusable. A
     * null ID counts as not bad. Any failing status counts as bad. A successful reply counts as
     * bad unless the token's state is 1.
     */
    public static boolean isBadLogTokenID(M_KeyID logtokenid)
    {
        int df = getDebug().debugFunc(Utils.class, "isBadLogTokenID", logtokenid);
        
        boolean ret = false;
        
        // A null logtokenid skips the query entirely and returns false, which is the default value
        // of ret.
        if (logtokenid != null) {
            M_Command c = new M_Command();
            M_Cmd_Args_GetLogicalTokenInfo args = new M_Cmd_Args_GetLogicalTokenInfo();
            M_Reply r;
            
            c.cmd = 63L;
            c.args = args;
            args.idkt = logtokenid;
            
            // canfail is true, so an error status is returned here to be classified instead of
            // being thrown.
            r = transact(c, true);
            
            // Both failure branches return true; only a status other than 4 is logged first. These
            // two returns also skip the debugFuncEnd call at the end of the method.
            if(r.status != 0L) {
                // an invalid handle means the token is bad
                if(r.status == 4L)
                    return true;

                getDebug().reportDebugMessage(1, "Error in transact: " + NFUtils.errorString (r.status, r.errorinfo));
                
                return true;
            }
            else {
                M_Cmd_Reply_GetLogicalTokenInfo reply =
                    (M_Cmd_Reply_GetLogicalTokenInfo)(r.reply);
                
                // The token's state field decides the answer. For example, state 1 gives false
                // (not bad), and any other state gives true.
                ret = (reply.state != 1L);
            }
        }
        
        getDebug().debugFuncEnd(df, Utils.class, new Boolean(ret));

        return ret;
    }
    
    /**
     * Delegates the conversion to HexFunctions.byte2hex and adds only the debug trace around it.
     */
    public static String bin2Hex(byte[] bytes)
    {
        int df = getDebug().debugFunc(Utils.class, "bin2Hex", bytes);

        String result = HexFunctions.byte2hex(bytes);
        
        getDebug().debugFuncEnd(df, Utils.class, result);

        return result;
    }

    /**
     * Returns the length the HSM reports for k. A key that is not an nCKey is first imported
     * through nCImportedKey, so the size always comes from the HSM's own key info, never from the
     * Java object.
     */
    public static int getKeySize(Key k) throws InvalidKeyException
    {
        int df = getDebug().debugFunc(Utils.class, "getKeySize", k);

        nCKey key = null;

        // If k is an instance
        // of nCKey returns key-id
        // Otherwise, imports key into the hardware.
        if (k instanceof nCKey)
        {
            key = (nCKey) k;
        }
        else
        {
            // This path depends on nCImportedKey being able to import k. Key types that getKeyType
            // rejects therefore fail here before any size query is made.
            key = new nCImportedKey (k);
        }


        M_Cmd_Reply_GetKeyInfoEx reply = getKeyInfo (key.getKeyID ());

        // The length comes back as a long and is narrowed to int here.
        int size = (int) reply.length.value;

        getDebug().debugFuncEnd(df, Utils.class, new Integer(size));

        return size;
    }

    /**
     * Fetches the extended key info for kid using the strict transact, so an unknown or invalid
     * key ID throws nCCommunicationException instead of returning null.
     */
    private static M_Cmd_Reply_GetKeyInfoEx getKeyInfo (M_KeyID kid)
    {
        int df = getDebug().debugFunc(Utils.class, "getKeyInfo", kid);

        M_Command cmd = new M_Command ();
        M_Cmd_Args_GetKeyInfoEx args = new M_Cmd_Args_GetKeyInfoEx ();

        cmd.cmd = 129L;
        cmd.args = args;
        args.key = kid;

        // The reply body is cast to the GetKeyInfoEx reply type without any check. Callers use its
        // length and type fields.
        M_Cmd_Reply_GetKeyInfoEx result = 
            (M_Cmd_Reply_GetKeyInfoEx) transact (cmd).reply;

        getDebug().debugFuncEnd(df, Utils.class, result);

        return result;
    }

    
    
    /**
     * Translates a JCA key into the HSM's M_KeyData. The type code comes from getKeyType, and the
     * switch then fills the matching data structure from the key's components. A null key gives
     * null; an unsupported key throws InvalidKeyException from getKeyType.
     */
    public static M_KeyData getKeyData(Key k)
        throws InvalidKeyException
    {
        int df = getDebug().debugFunc(Utils.class, "getKeyData", k);

        M_KeyData kd = null;
        if (k != null) {
            kd = new M_KeyData ();
            // getKeyType has already picked the type code, so each case below can cast k to the
            // interface its type code implies without checking it again.
            kd.type = Utils.getKeyType(k);

            // Every code that getKeyType can return has a case below. If a new code is added to
            // getKeyType, it needs a case here too, or it will reach the default branch.
            switch ((int)kd.type) {
            case 1: // RSAPublic
                M_KeyType_Data_RSAPublic rsadata = new M_KeyType_Data_RSAPublic();
                kd.data = rsadata;
                RSAPublicKey rsapub = (RSAPublicKey)k;
                rsadata.e = new M_Bignum(rsapub.getPublicExponent());
                rsadata.n = new M_Bignum(rsapub.getModulus());
                break;
            case 2: // RSAPrivate
                M_KeyType_Data_RSAPrivate rsaprivdata = new M_KeyType_Data_RSAPrivate();
                kd.data = rsaprivdata;
                // This cast is safe to rely on because getKeyType returns 2 only for an
                // RSAPrivateCrtKey and throws for any other RSA private key.
                java.security.interfaces.RSAPrivateCrtKey crt = (java.security.interfaces.RSAPrivateCrtKey)k;
                // Only the CRT components and e are sent; n and the private exponent d are not.
                // getEncoded and getCrtParams rebuild them later, as p*q and through
                // calculateExponent.
                rsaprivdata.dmp1 = new M_Bignum(crt.getPrimeExponentP());
                rsaprivdata.dmq1 = new M_Bignum(crt.getPrimeExponentQ());
                rsaprivdata.e = new M_Bignum(crt.getPublicExponent());
                rsaprivdata.iqmp = new M_Bignum(crt.getCrtCoefficient());
                rsaprivdata.p = new M_Bignum(crt.getPrimeP());
                rsaprivdata.q = new M_Bignum(crt.getPrimeQ());
                break;
            case 3: // DSAPublic
                M_KeyType_Data_DSAPublic dsadata = new M_KeyType_Data_DSAPublic();
                kd.data = dsadata;
                // DSA public and private keys both take p, q and g from getDLG. Only y or x is
                // specific to each case.
                dsadata.dlg = Utils.getDLG((DSAKey)k);
                dsadata.y = new M_Bignum(((DSAPublicKey)k).getY());
                break;
            case 19: // DSAPrivate
                M_KeyType_Data_DSAPrivate dsaprivdata = new M_KeyType_Data_DSAPrivate();
                kd.data = dsaprivdata;
                dsaprivdata.dlg = Utils.getDLG((DSAKey)k);
                dsaprivdata.x = new M_Bignum(((DSAPrivateKey)k).getX());
                break;
            case 5: // DHPublic
                M_KeyType_Data_DHPublic dhdata = new M_KeyType_Data_DHPublic();
                kd.data = dhdata;
                // DH keys carry no q, so the discrete-log group is built from p and g only. The
                // public value travels in the gx field.
                dhdata.dlg = new M_DiscreteLogGroup(new M_Bignum(((javax.crypto.interfaces.DHPublicKey)k).getParams().getP()),
                                                    new M_Bignum(((javax.crypto.interfaces.DHPublicKey)k).getParams().getG()));
                dhdata.gx = new M_Bignum(((javax.crypto.interfaces.DHPublicKey)k).getY());
                break;
            case 6: // DHPrivate
                M_KeyType_Data_DHPrivate dhprivdata = new M_KeyType_Data_DHPrivate();
                kd.data = dhprivdata;
                dhprivdata.dlg = new M_DiscreteLogGroup(new M_Bignum(((DHPrivateKey)k).getParams().getP()),
                                                        new M_Bignum(((DHPrivateKey)k).getParams().getG()));
                dhprivdata.x = new M_Bignum(((DHPrivateKey)k).getX());

                break;
            case 11: // DES
                M_KeyType_Data_DES deskeydata = new M_KeyType_Data_DES();
                kd.data = deskeydata;
                M_DESKey deskey = new M_DESKey ();
                deskeydata.k = deskey;
                deskey.value = k.getEncoded ();
                // Parity is forced onto the encoded bytes before import, changing the array that
                // k.getEncoded returned in place. DES2 and DES3 below do the same.
                Utils.setDESParity (deskey.value);
                break;
            case 41: // DES2
                M_KeyType_Data_DES2 des2keydata = new M_KeyType_Data_DES2 ();
                kd.data = des2keydata;
                M_DES2Key des2key = new M_DES2Key ();
                des2keydata.k = des2key;
                des2key.value = k.getEncoded ();
                Utils.setDESParity (des2key.value);
                break;
            case 12: // DES3
                M_KeyType_Data_DES3 des3keydata = new M_KeyType_Data_DES3();
                kd.data = des3keydata;
                M_DES3Key key = new M_DES3Key();
                des3keydata.k = key;
                key.value = k.getEncoded();
                Utils.setDESParity (key.value);
                break;
            // raw symmetric and HMAC keys
            case 18:
            case 33:
            case 30:
            case 29:
            case 31:
            case 15:
            case 32:
            case 27:
            case 26:
            case 28:
            case 37:
            case 50:
            case 34:
            case 35:
            case 36:
                // All these symmetric and HMAC codes share the Random layout: the encoded bytes
                // are sent as they are, with no parity adjustment.
                M_KeyType_Data_Random randomkeydata = new M_KeyType_Data_Random();
                kd.data = randomkeydata;
                M_ByteBlock randomkey = new M_ByteBlock();
                randomkeydata.k = randomkey;
                randomkey.value = k.getEncoded();
                break;
            case 46: // ECDSAPublic
            case 49: // ECDHPublic
                ECPublicKey pbKey = (ECPublicKey) k;

                // Only the data part of the M_KeyData built by Conversions is kept. kd.type,
                // already set above, stays authoritative.
                kd.data = Conversions.fromECPublicKeyParams(pbKey.getW(), 
                                                            pbKey.getParams(),
                                                            kd.type).data;
                break;
            case 47: // ECDSAPrivate
            case 48: // ECDHPrivate
                ECPrivateKey pvKey = (ECPrivateKey) k;

                kd.data = Conversions.fromECPrivateKeyParams(pvKey.getS(), 
                                                             pvKey.getParams(), 
                                                             kd.type).data;
                break;
            // For any key that getKeyType accepts, this branch is not reached. It only fires if a
            // type code has no case above.
            default:
                throw new InvalidKeyException("Can't get M_KeyData for a key of type " + k.getClass().getName());
            }
        }
        
        getDebug().debugFuncEnd(df, Utils.class, kd);

        return kd;
        
    }
    
    /**
     * Sets each byte of a DES key to odd parity, in place, by toggling its lowest bit when needed.
     * The upper seven bits are left unchanged.
     */
    static void setDESParity(byte[] bytes)
    {
        int df = getDebug().debugFunc(Utils.class, "setDESParity", bytes);

        for (int loop =0; loop < bytes.length; loop++) {
            // The three XOR folds collapse a byte's eight bits into bit 0 of t3. For 0x03:
            // t1=0x03, t2=0x03, t3=0x02. Bit 0 is 0, which means even parity, so the byte becomes
            // 0x02. For 0x00 the byte becomes 0x01.
            byte t1 = (byte)((bytes[loop]) ^ (bytes[loop] >> 4));
            // The right shifts sign-extend negative bytes, but the extended bits land only above
            // bit 3 of t1 and never reach bit 0 of t3. This means bytes from 0x80 to 0xFF get the
            // same result as with an unsigned shift.
            byte t2 = (byte)((t1) ^ (t1 >> 2));
            byte t3 = (byte)((t2) ^ (t2 >> 1));
            // Bit 0 of t3 is 1 when the byte has an odd number of set bits. When it is 0, flipping
            // bit 0 of the stored byte makes the count odd.
            if ((t3 & 0x01) == 0)
                bytes[loop] ^= 0x01;
        }

        getDebug().debugFuncEnd(df, Utils.class);

    }

    /**
     * Copies p, q and g from the key's DSA parameters into an M_DSADiscreteLogGroup. getKeyData
     * uses it for both DSA public and DSA private keys.
     */
    public static M_DSADiscreteLogGroup getDLG(DSAKey k) {
        
        int df = getDebug().debugFunc(Utils.class, "getDLG", k);

        M_DSADiscreteLogGroup dlg = new M_DSADiscreteLogGroup();
        dlg.p = new M_Bignum(k.getParams().getP());
        dlg.q = new M_Bignum(k.getParams().getQ());
        dlg.g = new M_Bignum(k.getParams().getG());
        
        getDebug().debugFuncEnd(df, Utils.class, dlg);

        return dlg;
    }
    
    /**
     * Maps a JCA key to an HSM key type code by checking the key's interface and, for secret keys,
     * its algorithm name. The first matching branch wins. InvalidKeyException is thrown for an RSA
     * private key without CRT parts and for anything that matches no branch.
     */
    public static long getKeyType(Key k) throws InvalidKeyException {
        
        int df = getDebug().debugFunc(Utils.class, "getKeyType", k);
        
        try {
            
            // The EC branches come first. A Core* class matches whatever its algorithm name is,
            // while a plain ECPublicKey or ECPrivateKey must report exactly "ECDSA" or "ECDH";
            // that comparison is case-sensitive.
            long result;
        //Check whether it's an elliptic curve
        if (k instanceof CoreECDSAPublicKey ||
            (k instanceof ECPublicKey &&
             k.getAlgorithm().equals("ECDSA")))
        {
            result = 46L;
        }
        else if (k instanceof CoreECDSAPrivateKey ||
                 (k instanceof ECPrivateKey &&
                  k.getAlgorithm().equals("ECDSA")))
        {
            result = 47L;
        }
        else if (k instanceof CoreECDHPublicKey ||
                 (k instanceof ECPublicKey &&
                  k.getAlgorithm().equals("ECDH")))
        {
            result = 49L;
        }
        else if (k instanceof CoreECDHPrivateKey ||
                 (k instanceof ECPrivateKey &&
                  k.getAlgorithm().equals("ECDH")))
        {
            result = 48L;
        }
        else if (k instanceof DSAPrivateKey) {
            // DSA private is checked before DSA public. A key object that implemented both
            // interfaces would be classified as private.
            result = 19L;
        } else if (k instanceof DSAPublicKey) {
            result = 3L;
        } else if (k instanceof RSAPrivateKey) {
            // An RSAPrivateKey that lacks the CRT components is rejected, because getKeyData needs
            // p, q and the CRT exponents to build the HSM's private key data.
            if (k instanceof RSAPrivateCrtKey)
                result = 2L;
            else
                throw new InvalidKeyException ("Unable to import an RSAPrivateKey"
                                               +", need to be supplied with an RSAPrivateCrtKey.");
        } else if (k instanceof RSAPublicKey) {
            result = 1L;
        } else if (k instanceof javax.crypto.interfaces.DHPrivateKey) {
            result = 6L;
        } else if (k instanceof javax.crypto.interfaces.DHPublicKey) {
            result = 5L;
        } else if (k instanceof SecretKey &&
                   (k.getAlgorithm().equalsIgnoreCase("DESede") ||
                    k.getAlgorithm().equalsIgnoreCase("TripleDES") ||
                    k.getAlgorithm().equalsIgnoreCase("Triple-DES") ||
                    k.getAlgorithm().equalsIgnoreCase("DES3")))
        {
            // The secret-key names below are compared with equalsIgnoreCase. For example, an AES
            // key whose algorithm is "aes" still maps to 30, and "tripledes" maps to 12.
            result = 12L;
        } else if (k instanceof SecretKey &&
                   (k.getAlgorithm().equalsIgnoreCase("Rijndael") ||
                    k.getAlgorithm().equalsIgnoreCase("AES"))) {
            result = 30L;
        } else if (k instanceof SecretKey &&
                   k.getAlgorithm().equalsIgnoreCase("DES"))
        {
            result = 11L;
        } else if (k instanceof SecretKey &&
                   k.getAlgorithm().equalsIgnoreCase("DES2"))
        {
            result = 41L;
        } else if (k instanceof SecretKey &&
                   k.getAlgorithm().equalsIgnoreCase("Blowfish"))
        {
            result = 33L;
        } else if (k instanceof SecretKey &&
                   (k.getAlgorithm().equalsIgnoreCase("CAST") ||
                    k.getAlgorithm().equalsIgnoreCase("CAST128") ||
                    k.getAlgorithm().equalsIgnoreCase("CAST5"))) {
            result = 18L;
        } else if (k instanceof SecretKey &&
                   (k.getAlgorithm().equalsIgnoreCase("CAST256") ||
                    k.getAlgorithm().equalsIgnoreCase("CAST6")))
        {
            result = 32L;
        } else if (k instanceof SecretKey &&
                   k.getAlgorithm().equalsIgnoreCase("Twofish")) {
            result = 31L;
        } else if (k instanceof SecretKey &&
                   k.getAlgorithm().equalsIgnoreCase("Serpent")) {
            result = 29L;
        } else if (k instanceof SecretKey &&
                   k.getAlgorithm().equalsIgnoreCase("HmacSHA1")) {
            result = 27L;
        } else if (k instanceof SecretKey &&
                   k.getAlgorithm().equalsIgnoreCase("HmacMD5")) {
            result = 26L;
        } else if (k instanceof SecretKey &&
                   k.getAlgorithm().equalsIgnoreCase("HmacTiger"))
        {
            result = 37L;
        } else if (k instanceof SecretKey &&
                   k.getAlgorithm().equalsIgnoreCase("HmacRIPEMD160"))
        {
            result = 28L;
        } else if (k instanceof SecretKey &&
                   k.getAlgorithm().equalsIgnoreCase("HmacSHA224"))
        {
            result = 50L;
        } else if (k instanceof SecretKey &&
                   k.getAlgorithm().equalsIgnoreCase("HmacSHA256"))
        {
            result = 34L;
        } else if (k instanceof SecretKey &&
                        k.getAlgorithm().equalsIgnoreCase("HmacSHA384"))
        {
            result = 35L;
        } else if (k instanceof SecretKey &&
                        k.getAlgorithm().equalsIgnoreCase("HmacSHA512"))
        {
           result = 36L;
        } else if ((k instanceof SecretKey &&
                    k.getAlgorithm ().equalsIgnoreCase ("ArcFour"))
                   || k.getAlgorithm().equalsIgnoreCase("RC4")) {
            // Because of operator precedence, the RC4 name match on the right-hand side does not
            // require a SecretKey. Any key that reports the algorithm "RC4" maps to 15, while
            // "ArcFour" must be a SecretKey.
            result = 15L;
        } else {
            // The message carries the key's algorithm name, to show which algorithm was rejected.
            throw new InvalidKeyException ("Unable to import a key of type " +
                                           (k == null? "null"
                                            : k.getAlgorithm ()));
        }
        
        getDebug().debugFuncEnd(df, Utils.class, new Long(result));

        return result;
        }
        catch(InvalidKeyException e)
        {
            // The exception is logged on the debug trace and rethrown unchanged. debugFuncEnd is
            // not called on this path.
            getDebug().debugFuncException(df, e);
            throw e;
        }
    
    }
    
    /**
     * Returns the encoding format of the key, or "None" if its material
     * cannot be encoded.
     */
    public static String getFormat (M_KeyID keyID)
    {
        int df = getDebug().debugFunc(Utils.class, "getFormat", keyID);

        // The property is read once per class load. Afterwards the cached flag is used even if the
        // property is changed.
        if (oldEncodingNameSet == false) {
            String prop = System.getProperty ("oldEncodingName");
            if (prop != null)
                oldEncodingName = "true".equals (prop);
            else
                oldEncodingName = false;
            oldEncodingNameSet = true;
        }
        
        try {
            // The key is fully exported and encoded only to check that it can be encoded. Any
            // RuntimeException, such as the key being non-exportable or an EC conversion failure,
            // makes the format "None".
            getEncoded (keyID);
        } catch (RuntimeException e) {
            String result = "None";
            getDebug().debugFuncEnd(df, Utils.class, result);
            return result;
        }
        // A second round trip fetches the key type. The format is decided from that type, not from
        // the export done above.
        M_Cmd_Reply_GetKeyInfoEx reply = getKeyInfo (keyID);

        String result;

        // Public types map to "X.509" and private asymmetric types map to "PKCS#8". Every other
        // type that getEncoded managed to encode is "RAW". For example, an exportable AES key
        // (type 30) gives "RAW".
        switch ((int)reply.type) {
            // All X.509 key types
            case 1: // RSAPublic
            case 3: // DSAPublic
            case 5: // DHPublic
            case 46: // ECDSAPublic
            case 49: // ECDHPublic
                result =  "X.509";
                getDebug().debugFuncEnd(df, Utils.class, result);
                return result;

            // All PKCS#8 key types
            case 47: // ECDSAPrivate
            case 48: // ECDHPrivate
            case 2: // RSAPrivate
            case 19: // DSAPrivate
            case 6: // DHPrivate
                result =  "PKCS#8";
                // With -DoldEncodingName=true set before the first call, an RSA private key
                // reports "PKCS8" instead of "PKCS#8". Other formats are not affected.
                if (oldEncodingName)
                    result =  "PKCS8";
                getDebug().debugFuncEnd(df, Utils.class, result);
                return result;

            default:
                result =  "RAW";
                getDebug().debugFuncEnd(df, Utils.class, result);
                return result;
        }
    }
    
    /**
     * Exports the key from the HSM and returns its encoded form.
     */
    public static byte[] getEncoded (M_KeyID keyID)
    {
        // Exports the key and encodes its material. Public keys become X.509 SubjectPublicKeyInfo
        // bytes, private asymmetric keys become PKCS#8, and symmetric keys are returned as raw
        // bytes. Failures are thrown as runtime exceptions, and getFormat relies on this.
        int df = getDebug().debugFunc(Utils.class, "getEncoded", keyID);

        PKCS8EncodedKeySpec pkcs8keyspec = null;
        X509EncodedKeySpec x509keyspec = null;
        // exportKey turns an HSM refusal into nCSecurityException, so a non-exportable key fails
        // here before the switch is reached.
        M_Reply reply = exportKey (keyID);
        M_KeyData data = ((M_Cmd_Reply_Export) reply.reply).data;

        switch ((int)data.type) {
            case 1: // RSAPublic
                M_KeyType_Data_RSAPublic rsapubdata = (M_KeyType_Data_RSAPublic) data.data;
                x509keyspec = (X509Conv.fromRSAPublic (new RSAPublicKeySpec (rsapubdata.n.value, rsapubdata.e.value)));

                byte[] result = x509keyspec.getEncoded();

                getDebug().debugFuncEnd(df, Utils.class, result);

                return result;
            case 2: // RSAPrivate
                M_KeyType_Data_RSAPrivate rsadata = (M_KeyType_Data_RSAPrivate) data.data;
                // The HSM's private key data has no n or d. n is rebuilt as p*q locally, and d is
                // computed on the HSM with a separate BignumOp command, so this case makes two
                // round trips.
                RSAPrivateCrtKeySpec rsaspec = new RSAPrivateCrtKeySpec(
                                                                        Utils.calculateModulus (rsadata.p, rsadata.q),
                                                                        rsadata.e.value,
                                                                        Utils.calculateExponent (rsadata.e, rsadata.p, rsadata.q),
                                                                        rsadata.p.value,
                                                                        rsadata.q.value,
                                                                        rsadata.dmp1.value,
                                                                        rsadata.dmq1.value, 
                                                                        rsadata.iqmp.value);
                pkcs8keyspec = PKCS8Conv.fromRSAPrivate (rsaspec);
                result = pkcs8keyspec.getEncoded();

                getDebug().debugFuncEnd(df, Utils.class, result);

                return result;
            case 3: // DSAPublic
                M_KeyType_Data_DSAPublic dsapubdata = (M_KeyType_Data_DSAPublic) data.data;
                DSAPublicKeySpec dsaKeySpec =  new DSAPublicKeySpec(dsapubdata.y.value,
                                                                    dsapubdata.dlg.p.value,
                                                                    dsapubdata.dlg.q.value,
                                                                    dsapubdata.dlg.g.value);
                                                                    
                x509keyspec = (X509Conv.fromDSAPublic (dsaKeySpec));                

                result = x509keyspec.getEncoded();

                getDebug().debugFuncEnd(df, Utils.class, result);

                return result;
            case 19: // DSAPrivate
                M_KeyType_Data_DSAPrivate dsadata = (M_KeyType_Data_DSAPrivate) data.data;
                pkcs8keyspec = PKCS8Conv.fromDSAPrivate (new DSAPrivateKeySpec (dsadata.x.value, dsadata.dlg.p.value,
                                                                                dsadata.dlg.q.value, dsadata.dlg.g.value));
                result = pkcs8keyspec.getEncoded();
                getDebug().debugFuncEnd(df, Utils.class, result);
                return result;
            case 5: // DHPublic
                M_KeyType_Data_DHPublic dhpubdata = (M_KeyType_Data_DHPublic) data.data;
                x509keyspec = (X509Conv.fromDHPublic (new DHPublicKeySpec (dhpubdata.gx.value,
                                                              dhpubdata.dlg.p.value,
                                                              dhpubdata.dlg.g.value)));

                result = x509keyspec.getEncoded();

                getDebug().debugFuncEnd(df, Utils.class, result);

                return result;
            case 6: // DHPrivate
                M_KeyType_Data_DHPrivate dhdata = (M_KeyType_Data_DHPrivate) data.data;
                DHPrivateKeySpec dhspec = new DHPrivateKeySpec(dhdata.x.value, dhdata.dlg.p.value, dhdata.dlg.g.value);
                pkcs8keyspec = PKCS8Conv.fromDHPrivate (dhspec);
                result = pkcs8keyspec.getEncoded();

                getDebug().debugFuncEnd(df, Utils.class, result);

                return result;
                

            case 11: // DES
                // Symmetric keys return the byte array from the export reply directly, with no
                // encoding wrapper. This is the material that getFormat labels "RAW".
                getDebug().debugFuncEnd(df, Utils.class, ((M_KeyType_Data_DES)data.data).k.value);
                return ((M_KeyType_Data_DES)data.data).k.value;

            case 41: // DES2
                getDebug().debugFuncEnd(df, Utils.class, ((M_KeyType_Data_DES2)data.data).k.value);
                return ((M_KeyType_Data_DES2)data.data).k.value;

            case 12: // DES3
                getDebug().debugFuncEnd(df, Utils.class, ((M_KeyType_Data_DES3)data.data).k.value);
                return ((M_KeyType_Data_DES3)data.data).k.value;
                
            // raw symmetric and HMAC keys
            case 30:
            case 18:
            case 33:
            case 31:
            case 29:
            case 15:
            case 32:
            case 27:
            case 26:
            case 28:
            case 37:
            case 50:
            case 34:
            case 35:
            case 36:
                // These are the same raw symmetric and HMAC type codes that getKeyData sends as
                // M_KeyType_Data_Random, so the bytes returned are the key material itself.
                getDebug().debugFuncEnd(df, Utils.class, ((M_KeyType_Data_Random) data.data).k.value);
                return ((M_KeyType_Data_Random) data.data).k.value;

            case 47: // ECDSAPrivate
            case 48: // ECDHPrivate
            {
                try {
                    ECPrivateKeySpec ecSpec 
                            = Conversions.toECPrivate((M_KeyType_Data_ECPrivate) data.data);
                    pkcs8keyspec = PKCS8Conv.fromECPrivate(ecSpec);
                    result = pkcs8keyspec.getEncoded();
                } catch (GeneralSecurityException e) {
                    getDebug().debugFuncException(df, e);
                    // The checked GeneralSecurityException is wrapped in a RuntimeException,
                    // because this method declares no checked exceptions. getFormat then reports
                    // such a key as "None".
                    throw new RuntimeException(e);
                }

                getDebug().debugFuncEnd(df, Utils.class, result);

                return result;
            }
            case 46: // ECDSAPublic
            case 49: // ECDHPublic
            {
                try {
                    ECPublicKeySpec ecSpec
                        = Conversions.toECPublic((M_KeyType_Data_ECPublic) data.data);

                    // id-ecPublicKey is used for both ECDSA and ECDH public keys
                    x509keyspec = (X509Conv.fromECPublic (ecSpec, X509Conv.EC_OID));
                    result = x509keyspec.getEncoded();
                } catch (GeneralSecurityException e) {
                    getDebug().debugFuncException(df, e);
                    throw new RuntimeException(e);
                }

                getDebug().debugFuncEnd(df, Utils.class, result);

                return result;
            }
            default:
                // The same exception is raised for any exported type without a case above, and
                // getFormat also reports these keys as "None".
                throw new nCSecurityException ("This key type is not currently encodable");
        }
    }
    
    /**
     * Exports the key and returns the domain parameters for its type: DSAParameterSpec for DSA,
     * DHParameterSpec for DH, and the curve spec for EC. Any other type throws RuntimeException.
     */
    public static AlgorithmParameterSpec getParams(M_KeyID keyID) {
        int df = getDebug().debugFunc(Utils.class, "getParams", keyID);

        M_Reply reply = exportKey (keyID);
        M_KeyData data = ((M_Cmd_Reply_Export) reply.reply).data;
        AlgorithmParameterSpec result;
        
        switch ((int)data.type) {
            case 3: // DSAPublic
            {
                M_KeyType_Data_DSAPublic dsapubdata = (M_KeyType_Data_DSAPublic) data.data;
                result = new DSAParameterSpec(dsapubdata.dlg.p.value,
                                              dsapubdata.dlg.q.value,
                                              dsapubdata.dlg.g.value);
                getDebug().debugFuncEnd(df, Utils.class, result);
                        
                return result;
            }
    
            case 19: // DSAPrivate
            {
                M_KeyType_Data_DSAPrivate dsaprivdata = (M_KeyType_Data_DSAPrivate) data.data;
                result = new DSAParameterSpec (dsaprivdata.dlg.p.value,
                                               dsaprivdata.dlg.q.value,
                                               dsaprivdata.dlg.g.value);
                getDebug().debugFuncEnd(df, Utils.class, result);
                        
                return result;
            }
            case 5: // DHPublic
            {
                M_KeyType_Data_DHPublic dhpubdata = (M_KeyType_Data_DHPublic) data.data;
                // The third argument, the private-value size, is set to the bit length of p. For a
                // 2048-bit p it is 2048.
                result = new DHParameterSpec(dhpubdata.dlg.p.value,
                                       dhpubdata.dlg.g.value,
                                       dhpubdata.dlg.p.value.bitLength());
                getDebug().debugFuncEnd(df, Utils.class, result);
                return result;
            }
    
            case 6: // DHPrivate
            {
                M_KeyType_Data_DHPrivate dhprivdata = (M_KeyType_Data_DHPrivate) data.data;
                result = new DHParameterSpec(dhprivdata.dlg.p.value,
                                       dhprivdata.dlg.g.value,
                                       dhprivdata.dlg.p.value.bitLength ());
                getDebug().debugFuncEnd(df, Utils.class, result);
                        
                return result; 
            }
                
            case 46: // ECDSAPublic
            case 49: // ECDHPublic
            {
                M_KeyType_Data_ECPublic ecPubData 
                    = (M_KeyType_Data_ECPublic) data.data;

                // Public and private EC keys both carry a curve field, and Conversions turns it
                // into the JCA parameter spec in the same way for each.
                result 
                    = Conversions.toECParameterSpec(ecPubData.curve);

                getDebug().debugFuncEnd(df, Utils.class, result);

                return result;
            }
            case 47: // ECDSAPrivate
            case 48: // ECDHPrivate
            {
                M_KeyType_Data_ECPrivate ecPrivData 
                    = (M_KeyType_Data_ECPrivate) data.data;

                result 
                    = Conversions.toECParameterSpec(ecPrivData.curve);

                getDebug().debugFuncEnd(df, Utils.class, result);

                return result;
            }

            default:
                // The message names the exported type using M_KeyType.toString.
                throw new RuntimeException ("No parameters for key type "
                                            + M_KeyType.toString (data.type));
        }
    }
    
    
    /**
     * Returns n for RSA keys only. A public key gives n straight from the export, while a private
     * key gives the product p*q, because the private key data does not hold n.
     */
    public static BigInteger getModulus (M_KeyID keyID) {
        
        int df = getDebug().debugFunc(Utils.class, "getModulus", keyID);

        M_Reply reply = exportKey (keyID);
        M_KeyData data = ((M_Cmd_Reply_Export) reply.reply).data;
        BigInteger result;

        switch ((int)data.type) {
            case 1: // RSAPublic
            {
                M_KeyType_Data_RSAPublic pubdata = (M_KeyType_Data_RSAPublic) data.data;
                result = pubdata.n.value;

                getDebug().debugFuncEnd(df, Utils.class, result);
                        
                return result;
            }

            case 2: // RSAPrivate
            {
                M_KeyType_Data_RSAPrivate privdata = (M_KeyType_Data_RSAPrivate) data.data;
                // For example, p=61 and q=53 give a modulus of 3233.
                result = Utils.calculateModulus (privdata.p, privdata.q);

                getDebug().debugFuncEnd(df, Utils.class, result);

                return result;
            }

            default:
                throw new RuntimeException ("Method Utils.getModulus only returns the modulus for RSA keys.");

        }

    }

    // Computes the RSA private exponent on the HSM from e, p and q.
    private static BigInteger calculateExponent (M_Bignum e, M_Bignum p, M_Bignum q) {

        // The operands go onto the bignum stack in the order e, p, q. The operation list below
        // refers to them by their positions in this stack, so reordering them changes what is
        // computed.
        M_Bignum[] stack = {e, p, q};
        // These seven stack operations run on the HSM as a single BignumOp command. Their order
        // and codes must stay together with the stack layout above.
        M_StackOpVal[] ops = {
            new M_StackOpVal(13L, 1L),
            new M_StackOpVal(2L, 0L),
            new M_StackOpVal(12L, 1L),
            new M_StackOpVal(13L, 1L),
            new M_StackOpVal(2L, 0L),
            new M_StackOpVal(19L, 0L),
            new M_StackOpVal(9L, 0L)
        };
        M_Cmd_Args_BignumOp args = new M_Cmd_Args_BignumOp(0L, stack, ops);
        // The command is sent with flags 0 and no certificates, and goes through the strict
        // transact, so a failing status throws nCCommunicationException.
        M_Command cmd = new M_Command(77L, 0L, args);
        M_Reply reply = transact(cmd);

        // Only the first output stack entry is read as the result; any other outputs are ignored.
        return ((M_Cmd_Reply_BignumOp)reply.reply).stackout[0].value;
    }
    /**
     * Multiplies p and q locally. For example, 61 × 53 = 3233. No HSM call is made.
     */
    private static BigInteger calculateModulus (M_Bignum p, M_Bignum q) {
        return p.value.multiply (q.value);
    }
    /**
     * For RSA public keys it returns the public exponent e. For RSA private keys it returns the
     * private exponent computed by calculateExponent. The same name therefore yields different
     * exponents depending on the key's kind.
     */
    public static BigInteger getExponent (M_KeyID keyID) {
        
        int df = getDebug().debugFunc(Utils.class, "getExponent", keyID);

        M_Reply reply = exportKey (keyID);
        M_KeyData data = ((M_Cmd_Reply_Export) reply.reply).data;
        BigInteger result;

        switch ((int)data.type) {
            case 1: // RSAPublic
            {
                M_KeyType_Data_RSAPublic pubdata = (M_KeyType_Data_RSAPublic) data.data;
                result = pubdata.e.value;

                getDebug().debugFuncEnd(df, Utils.class, result);
                        
                return result;
            }

            case 2: // RSAPrivate
            {
                M_KeyType_Data_RSAPrivate privdata = (M_KeyType_Data_RSAPrivate) data.data;
                // This makes an additional HSM round trip after the export, because d is computed
                // rather than read from the key data.
                result = Utils.calculateExponent (privdata.e, privdata.p, privdata.q);

                getDebug().debugFuncEnd(df, Utils.class, result);
                        
                return result;
            }

            default:
                throw new RuntimeException ("Utils.getExponent only accepts RSA public and private keys");
        }
        
    }

    
    /**
     * Exports the key and returns its public value: y for DSA keys, or gx for DH keys, which
     * getKeyData fills from the key's getY. Any other type throws RuntimeException.
     */
    public static BigInteger getY(M_KeyID keyID) {

        int df = getDebug().debugFunc(Utils.class, "getY", keyID);

        M_Reply reply = exportKey (keyID);
        M_KeyData data = ((M_Cmd_Reply_Export) reply.reply).data;
        
        if (data.type == 3L)
        {
            BigInteger result = ((M_KeyType_Data_DSAPublic) data.data).y.value;

            getDebug().debugFuncEnd(df, Utils.class, result);
                        
            return result;
        }
        else if (data.type == 5L)
        {
            // DH public keys keep their public value in gx, which is the value getKeyData stored
            // from DHPublicKey.getY.
            BigInteger result = ((M_KeyType_Data_DHPublic) data.data).gx.value;

            getDebug().debugFuncEnd(df, Utils.class, result);
                        
            return result;
        }
        else 
            throw new RuntimeException ("Only keys of type DSAPublic "
                                        + "and DHPublic are accepted by Utils.getY()");
    }
    
    /**
     * Exports the key and returns x for a DSA or DH private key. Unlike its neighbours, it records
     * no debug trace.
     */
    public static BigInteger getX(M_KeyID keyID) {
    
    M_Reply reply = exportKey (keyID);
    M_KeyData data = ((M_Cmd_Reply_Export) reply.reply).data;
    
    // Private key types are matched by their codes: 19 for DSA and 6 for DH, the same codes
    // getKeyType returns.
    if (data.type == 19L)
        return ((M_KeyType_Data_DSAPrivate) data.data).x.value;
    else if (data.type == 6L)
        return ((M_KeyType_Data_DHPrivate) data.data).x.value;
    else 
        throw new RuntimeException ("Only keys of type DSAPrivate "
                                    + "and DHPrivate are accepted "
                                    + "by Utils.getX()");
    }
    
    /**
     * Builds a full RSAPrivateCrtKeySpec from an exported RSA private key. n and d are rebuilt in
     * the same way getEncoded does; any other type throws RuntimeException.
     */
    public static RSAPrivateCrtKeySpec getCrtParams (M_KeyID keyid) {
        
        int df = getDebug().debugFunc(Utils.class, "getCrtParams", keyid);

        M_Reply reply = exportKey (keyid);
        M_KeyData data = ((M_Cmd_Reply_Export) reply.reply).data;

        if (data.type == 2L) {
            M_KeyType_Data_RSAPrivate rsadata = (M_KeyType_Data_RSAPrivate) data.data;
            // n comes from calculateModulus and d from calculateExponent. The other fields are
            // read directly from the HSM's private key data.
            RSAPrivateCrtKeySpec rsaspec = new RSAPrivateCrtKeySpec (
                                                                     Utils.calculateModulus (rsadata.p, rsadata.q),
                                                                     rsadata.e.value,
                                                                     Utils.calculateExponent (rsadata.e, rsadata.p, rsadata.q),
                                                                     rsadata.p.value,
                                                                     rsadata.q.value,
                                                                     rsadata.dmp1.value,
                                                                     rsadata.dmq1.value, 
                                                                     rsadata.iqmp.value);
                                                                     
            getDebug().debugFuncEnd(df, Utils.class, rsaspec);

            return rsaspec;
        }
        else
            throw new RuntimeException ("Incorrect key type. Must be an RSAPrivateKey.");
    }


    /**
     * Sends an Export command for keyID and returns the whole reply. Each accessor above calls
     * this separately, so for example asking for both the modulus and the exponent exports the key
     * twice.
     */
    static M_Reply exportKey(M_KeyID keyID) {
        
        int df = getDebug().debugFunc(Utils.class, "getCrtParams", keyID);

        M_Command cmd = new M_Command ();
        M_Cmd_Args_Export args = new M_Cmd_Args_Export ();
        M_Reply reply = null;
        
        cmd.cmd = 18L;
        cmd.args = args;
        args.key = keyID;
        try {
            // The strict transact is used, so any failing status arrives here as an
            // nCCommunicationException whose message has the "Error in transact: " prefix.
            reply = transact (cmd);
        } catch (nCCommunicationException e) {
            // This check depends on the error text produced by NFUtils.errorString starting with
            // "AccessDenied". Any other failure is rethrown with the same message and the original
            // as cause.
            if (e.getMessage ().startsWith ("Error in transact: AccessDenied")) {
                throw new nCSecurityException ("The key material is not "
                                               + "exportable outside of the HSM");
            } else
                throw new nCCommunicationException (e.getMessage (), e);
        }

        getDebug().debugFuncEnd(df, Utils.class, reply);

        return reply;
    }

    /**
     * Query the module in the HSM and return the newest firmware version it has available. This is
     * the newest version across all modules connected to our machine.
     * 
     * <p>
     * This function counts the number of modules known to the HSM connection and queries each
     * module for its version. It returns the highest version found.
     * 
     * @param connection
     * @return The newest firmware version across all modules
     * 
     * @throws UnsupportedOperationException
     *             when the modules do not support returning version information
     */
    public static VersionNumber getNewestHSMFirmwareVersion(NFConnection connection)
        throws UnsupportedOperationException
    {
        // First get the max module number
        long maxModuleID = Utils.getMaxModuleNumber(connection);

        // Modules that cannot report a version are left out of this list, so it can end up shorter
        // than the module count, or empty.
        ArrayList<VersionNumber> versions = new ArrayList<VersionNumber>();

        // Query all modules in turn for their version
        for (int i = 1; i <= maxModuleID; i++) {

            try {
                // Module IDs are tried from 1 up to the maximum reported by the enquiry. For
                // example, a maximum of 2 queries modules 1 and 2.
                M_ModuleID moduleID = new M_ModuleID();
                moduleID.value = i;

                VersionNumber current = Utils.getFirmwareVersion(connection, moduleID);
                versions.add(current);
                
            } catch (UnsupportedOperationException e) {
                // Ignore this module
                continue;
            }
        }

        // Sort versions and pick the highest one
        Collections.sort(versions, new VersionNumber(0, 0, 0));

        try {
            // This relies on the VersionNumber comparator sorting in ascending order, so the
            // highest version is the last element. If no module answered, the list is empty and
            // the lookup fails, which the catch turns into UnsupportedOperationException.
            return versions.get(versions.size() - 1);
        } catch (IndexOutOfBoundsException e) {
            // This can occur when the versions list is empty
            throw new UnsupportedOperationException("Module version information unavailable");
        }
    }

    /**
     * Query the module in the HSM and return the newest firmware version it has available. This is
     * the newest available within the given security world.
     * 
     * <p>
     * This function gets a list of modules for the specified {@link SecurityWorld} (this uses
     * {@link SecurityWorld#getModules()}). It then queries each module for its version. It returns
     * the highest version found.
     * 
     * @param world
     * @return The newest firmware version across all modules in the given world.
     * 
     * @throws UnsupportedOperationException
     *             when the modules do not support returning version information
     */
    public static VersionNumber getNewestWorldFirmwareVersion(SecurityWorld world)
        throws UnsupportedOperationException
    {
        try {
            // The module list comes from the world object rather than from a module-ID scan, so
            // only modules it knows about are queried.
            Module[] modules = world.getModules();

            ArrayList<VersionNumber> versions = new ArrayList<VersionNumber>();

            // Query all modules in turn for their version
            for (int i = 0; i < modules.length; i++) {

                try {
                    Module module = modules[i];

                    // Test to see if module is in same world
                    if (!module.getSecurityWorld().equals(world)) {
                        // Modules belonging to a different world are skipped silently, in the same
                        // way as modules that do not support the version enquiry.
                        continue;
                    }

                    M_ModuleID moduleID = module.getID();

                    // The enquiry goes over the world's own connection, not the shared connection
                    // from getConnection.
                    VersionNumber current = Utils.getFirmwareVersion(world.getConnection(), moduleID);
                    versions.add(current);

                } catch (UnsupportedOperationException e) {
                    // Ignore this module
                    continue;
                }
            }

            // Sort versions and pick the highest one
            Collections.sort(versions, new VersionNumber(0, 0, 0));

            try {
                return versions.get(versions.size() - 1);
            } catch (IndexOutOfBoundsException e) {
                // This can occur when the versions list is empty
                throw new UnsupportedOperationException("Module version information unavailable");
            }
        } catch (NFException e) {
            // An NFException from any world or module call becomes the same
            // UnsupportedOperationException that an empty result produces.
            throw new UnsupportedOperationException("Module version information unavailable");
        }

    }

    /**
     * Get the maximum module number reported by our HSM connection.
     * 
     * @param connection
     *            Connection to HSM.
     * @throws UnsupportedOperationException
     *             With an appropriate message if the enquiry fails.
     * @return The maximum module number
     */
    static long getMaxModuleNumber(NFConnection connection) {
        // Simple enquiry level
        long enquiryLevel = 1L;

        // Command
        M_Command cmd = new M_Command();
        // Level 1 is the simple enquiry, and a default M_ModuleID is passed. The reply's module
        // field is then read as the highest module number.
        cmd.args = new M_Cmd_Args_NewEnquiry(0, enquiryLevel, new M_ModuleID());
        cmd.cmd = 53L;

        M_Reply reply;
        try {
            // This calls the connection directly rather than Utils.transact, so there is no debug
            // trace and no conversion to nCCommunicationException. Failures surface only as
            // UnsupportedOperationException.
            reply = connection.transact(cmd);

            // Check reply
            if (reply.status != 0L) {
                throw new UnsupportedOperationException("Module information unavailable");
            }

            // Extract enquiry
            M_Cmd_Reply_NewEnquiry enquiry = (M_Cmd_Reply_NewEnquiry) reply.reply;
            // This value is the upper bound of the 1-based loop in getNewestHSMFirmwareVersion. A
            // value of 0 means that loop does not run at all.
            return enquiry.module.value;
        } catch (NFException x) {
            throw new UnsupportedOperationException("Module information unavailable");
        }


    }

    /**
     * Query and return firmware version of the given module.
     * 
     * @throws UnsupportedOperationException
     *             With an appropriate message if the version cannot be obtained.
     */
    static VersionNumber getFirmwareVersion(NFConnection connection, M_ModuleID moduleID)
        throws UnsupportedOperationException
    {
        // A one-element array serves as an out-parameter for enquiryModule. features is passed as
        // null, so only the simple level-1 enquiry is sent.
        VersionNumber[] version = new VersionNumber[1];

        // Get version
        Utils.enquiryModule(connection, moduleID, version, null);

        // Return result
        return version[0];
    }


    /**
     * Gets a provider which is not solriLorKM, and which implements the given algorithm.
     * @param filter the filter as documented in Security.getProviders.
     * @return the other provider.
     * @throws NoSuchProviderException if we can't find a provider other than solriLorKM which
     * provides the algorithm specified by <code>filter</code>. 
     */
    public static Provider getOtherProvider (String filter) throws NoSuchProviderException {
        // Providers come back in preference order, so the first one that is not solriLorKM wins.
        Provider[] providers = Security.getProviders (filter);

        // getProviders gives null when no provider has the algorithm.
        for (int i = 0; providers != null && i < providers.length; i++) {
            // Any subclass of solriLorKM is skipped as well, because instanceof matches
            // subclasses.
            if (providers[i] instanceof solriLorKM==false)
                return providers[i];
        }
        
        // The exception is thrown when getProviders returns null or when every matching provider
        // is a solriLorKM.
        throw new NoSuchProviderException
            ("Cannot find alternative provider having algorithm: "+filter);
    }

     

    /**
     * Get the combined set of feature flags from the machine and module,
     * optionally retrieve also the nFast firmware version.
     * 
     * @param connection connection to use
     * @param moduleID  the module to query
     * @param version   if null will not return version to caller else
     *                  a single element array will return the version
     * @param features  if null will not return feature flags to caller else
     *                  a single element array will return the combined
     *                  feature flags if present
     * @throws UnsupportedOperationException 
     *         When the enquiry is not supported
     */
    static void enquiryModule(NFConnection connection, M_ModuleID moduleID, VersionNumber[] version, Long[] features)
        throws UnsupportedOperationException
    {
        // Command
        M_Command cmd = new M_Command();

        // At least one of the out-arrays must be supplied; otherwise no caller would receive any
        // result.
        if (version == null && features == null) {
            throw new nCRuntimeException("feature and version parameters cannot both be invalid");
        }

        // Asking for features selects enquiry level 6; asking for the version only selects level
        // 1.
        try {
            // Try a version enquiry of the nFast hardware
            cmd.args = new M_Cmd_Args_NewEnquiry(0,
                                                 features != null ? 6L
                                                                  : 1L,
                                                 moduleID);
            cmd.cmd = 53L;
    
            M_Reply reply = connection.transact(cmd);

            // If the extended enquiry failed, fall back to a simple enquiry.
            if ((features != null) && (reply.status != 0L)) {
                // Try again
                cmd.args = new M_Cmd_Args_NewEnquiry(0, 1L, moduleID);
                // If the level-6 enquiry fails, the simple level-1 enquiry is tried once. Its
                // reply may not be of the Six data form, in which case features[0] is left as the
                // caller set it.
                cmd.cmd = 53L;
        
                // Attempt to complete this command
                reply = connection.transact(cmd);
            }
            
            // Check reply
            if (reply.status != 0L) {
                // A failure here, including a failure of the fallback enquiry, is reported the
                // same way as missing version data.
                throw new UnsupportedOperationException("Module version information unavailable");
            }
    
            // Extract enquiry
            M_Cmd_Reply_NewEnquiry enquiry = (M_Cmd_Reply_NewEnquiry) reply.reply;
    
            // We only support released hardware at present.
            if ((enquiry.flags & 0x20000L) != 0 || enquiry.data == null) {
                // A reply that has no data cannot supply a version or features, so it is rejected
                // here, before any cast.
                throw new UnsupportedOperationException("Module version information unavailable");
            }

            if (version != null) {
                // Get the version information from the enquiry.
                M_EnquiryDataOne one = null;
                // Both the One and the Six data forms carry the same One block, so the version
                // fields are read from there in either case.
                if (enquiry.data instanceof M_EnqVer_Data_One) {
                    one = ((M_EnqVer_Data_One)enquiry.data).one;
                } else if (enquiry.data instanceof M_EnqVer_Data_Six) {
                    one = ((M_EnqVer_Data_Six)enquiry.data).one;
                }
                // Did we get a flavour of data we know about?
                if (one == null) {
                    throw new UnsupportedOperationException("Module version information unavailable");
                }
    
                // Return result.
                version[0] = new VersionNumber(one.releasemajor.value, one.releaseminor.value, one.releasepatch.value);
            }

            // Features are filled in only from the Six form. A version-only call never sets them.
            if ((features != null) && (enquiry.data instanceof M_EnqVer_Data_Six)) {
                // Return the combined feature flags from the machine and module
                features[0] = ((M_EnqVer_Data_Six)enquiry.data).six.features.features;
            }
            
        } catch (NFException x) {
            // NFException is wrapped as the cause, so the original client error is kept for
            // diagnosis.
            throw new UnsupportedOperationException(x);
        }        
    }


    /**
     * Exports the key and returns the public point Q for ECDSA or ECDH public keys (46, 49). Any
     * other type throws RuntimeException.
     */
    public static M_ECPoint getQ(M_KeyID keyID) 
    {

        M_Reply reply = exportKey (keyID);
        M_KeyData data = ((M_Cmd_Reply_Export) reply.reply).data;

        if ((data.type == 46L)
            || (data.type == 49L))
            return ((M_KeyType_Data_ECPublic) data.data).Q;
        else 
            throw new RuntimeException ("Only ECC public keys are accepted by Utils.getQ()");
    }

    /**
     * Exports the key and returns the private scalar d for ECDSA or ECDH private keys (47, 48).
     * Any other type throws RuntimeException.
     */
    public static BigInteger getS(M_KeyID keyID)
    {
        M_Reply reply = exportKey (keyID);
        M_KeyData data = ((M_Cmd_Reply_Export) reply.reply).data;
    
        if ((data.type == 47L)
            || (data.type == 48L))
            return ((M_KeyType_Data_ECPrivate) data.data).d.value;
        else 
            throw new RuntimeException ("Only ECC private keys are accepted by Utils.getS()");
    }
 
    /**
     * Returns an array of bytes with 
     * the leading zero bytes trimmed from the byte array supplied.
     */
    static byte[] trimZeroes(byte[] input)
    {

        // A null input is passed through as null, so callers do not need their own null check.
        if (input == null) {
            return null;
        }

        // skip leading zeroes in the input parameter
        int i = 0;
        // The scan stops one byte before the end, so at least one byte always remains. For
        // example, {0,0,5} becomes {5}, and {0,0} becomes {0}.
        while ((i < input.length - 1) && (input[i] == 0)) {
            i++;
        }

        // if no leading zeroes, return the original array                
        if (i==0) {
            // When there are no leading zeroes, the same array object is returned, not a copy. An
            // empty array also takes this path.
            return input;
        }
        else {
            // copy the array without the leading zero bytes
            byte[] ret = new byte[input.length-i];
            // For example, {0,0,7,9} gives i=2, so 2 bytes are copied starting at index 2,
            // producing {7,9}.
            System.arraycopy(input, i, ret, 0, ret.length);
            return ret;
        }
    }

}
