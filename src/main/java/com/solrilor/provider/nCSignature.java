/*
 * Implements the signature algorithms with a key held on the device. An init method sets the key
 * through setKey, which checks the key family and imports a foreign key. The update methods
 * collect the message in fData. engineSign and engineVerify take it through input() and send one
 * Sign or Verify command. The static sign helper is shared with nCHmac. The nested classes pick
 * only the mechanism and key family, and MD5andSHA1withRSA also reshapes the data.
 */
package com.solrilor.provider;

import com.solrilor.nfast.NFUtils;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Cmd_Args_Sign;
import com.solrilor.nfast.marshall.M_Cmd_Args_Verify;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Sign;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Mech;
import com.solrilor.nfast.marshall.M_Reply;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

/**
 * Base for the signature SPIs. The message is collected here; the device hashes and signs it (or
 * verifies it) with the key under the class's mechanism in one Sign or Verify command. The key is
 * an nCKey or any other key, which is imported first. Each registered algorithm is a nested class
 * naming its mechanism and the key family (RSAKey, DSAKey, ECKey) it takes.
 */
public class nCSignature extends SignatureSpi
{
    /**
     * The mechanism name is turned into a device number by M_Mech.toInt on each command.
     */
    private final String fMech;
    /**
     * The key family that setKey requires, for example RSAKey.class.
     */
    private final Class<?> fKeyClass;
    /**
     * Set by setKey. The JCA Signature class refuses sign and verify before an init, so this field
     * is set by the time they run.
     */
    private nCKey fKey = null;
    /**
     * Holds the whole message in memory until input() empties it.
     */
    private final ByteArrayOutputStream fData = new ByteArrayOutputStream();

    protected nCSignature(String mech, Class<?> keyClass)
    {
        fMech = mech;
        fKeyClass = keyClass;
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException
    {
        setKey(key);
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException
    {
        setKey(key);
    }

    // A key of another family is refused before anything is imported.
    private void setKey(Key key) throws InvalidKeyException
    {
        int df = Utils.getDebug().debugFunc(this, "setKey", key);
        try {
            // The family is checked before any import, so a DSA key given to SHA256withRSA never
            // reaches the device.
            if (!fKeyClass.isInstance(key))
                throw new InvalidKeyException("Key must be a " + fKeyClass.getSimpleName() + " for " + fMech);
            fKey = key instanceof nCKey ? (nCKey) key : new nCImportedKey(key);
            // A new init discards any partial message left from the previous key.
            fData.reset();
        } catch (InvalidKeyException e) {
            Utils.getDebug().debugFuncException(df, e);
            throw e;
        }
        Utils.getDebug().debugFuncEnd(df, this);
    }

    protected void engineUpdate(byte b)
    {
        fData.write(b);
    }

    protected void engineUpdate(byte[] b, int off, int len)
    {
        fData.write(b, off, len);
    }

    /**
     * The data the device signs: the message collected so far, which is then cleared.
     */
    byte[] input()
    {
        // Clearing the buffer here lets the same object sign or verify again. Subclasses override
        // input to transform the message, and they start from this result.
        byte[] data = fData.toByteArray();
        fData.reset();
        return data;
    }

    protected byte[] engineSign() throws SignatureException
    {
        int df = Utils.getDebug().debugFunc(this, "engineSign");
        try {
            // An nCRuntimeException becomes the SignatureException that Signature.sign declares.
            // Other runtime exceptions pass through unchanged.
            byte[] sig = sign(fKey, fMech, input());
            Utils.getDebug().debugFuncEnd(df, this, sig);
            return sig;
        } catch (nCRuntimeException e) {
            Utils.getDebug().debugFuncException(df, e);
            throw new SignatureException(e.getMessage(), e);
        }
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException
    {
        int df = Utils.getDebug().debugFunc(this, "engineVerify", sigBytes);

        M_Command c = new M_Command();
        M_Cmd_Args_Verify args = new M_Cmd_Args_Verify();
        c.cmd = 121L; // Verify
        c.args = args;
        args.key = fKey.getKeyID();
        args.mech = M_Mech.toInt(fMech);
        // input() clears the buffer before the command is sent, so the message is gone even when
        // the device returns an error.
        args.plain = new M_ByteBlock(input());
        args.sig = new M_ByteBlock(sigBytes);

        // VerifyFailed (8) is the answer "no"; any other failure throws.
        M_Reply r = Utils.transact(c, true);
        // A wrong signature therefore yields false instead of an exception.
        if (r.status != 0L && r.status != 8L) {
            SignatureException e = new SignatureException("Error verifying: " + NFUtils.errorString(r.status, r.errorinfo));
            Utils.getDebug().debugFuncException(df, e);
            throw e;
        }
        Boolean ok = Boolean.valueOf(r.status == 0L);
        Utils.getDebug().debugFuncEnd(df, this, ok);
        return ok.booleanValue();
    }

    /**
     * Sends one Sign command: data signed (or, for an HMAC mechanism, MACed) with key under mech.
     */
    static byte[] sign(nCKey key, String mech, byte[] data)
    {
        // Unlike engineVerify, this uses the one-argument transact and reads the reply directly.
        // nCHmac.engineDoFinal calls it with HMAC mechanisms.
        M_Command c = new M_Command();
        M_Cmd_Args_Sign args = new M_Cmd_Args_Sign();
        c.cmd = 120L; // Sign
        c.args = args;
        args.key = key.getKeyID();
        args.mech = M_Mech.toInt(mech);
        args.plain = new M_ByteBlock(data);
        return ((M_Cmd_Reply_Sign) Utils.transact(c).reply).sig.value;
    }

    protected void engineSetParameter(String param, Object value) throws InvalidParameterException
    {
        // Every parameter name is refused; these algorithms take no parameters.
        throw new InvalidParameterException("No parameters");
    }

    protected Object engineGetParameter(String param) throws InvalidParameterException
    {
        throw new InvalidParameterException("No parameters");
    }

    /** NONEwithRSA: the data (a DigestInfo) is PKCS#1 padded and signed as it is. */
    public static class RawRSA extends nCSignature {
        /**
         * The caller must supply the encoded DigestInfo; the device only pads and signs it.
         */
        public RawRSA() { super("RSApPKCS1", RSAKey.class); }
    }

    /** TLS 1.0: the 36-byte MD5 || SHA-1 hash of the message, PKCS#1 padded with no DigestInfo. */
    public static class MD5andSHA1withRSA extends nCSignature {
        /**
         * This uses the same mechanism as RawRSA; only the data that input() returns differs.
         */
        public MD5andSHA1withRSA() { super("RSApPKCS1", RSAKey.class); }

        byte[] input()
        {
            // The collected message is fetched and cleared first, and then the device hashes it
            // twice with separate Hash commands.
            byte[] data = super.input();
            byte[] md5 = nCHash.hash("MD5Hash", data);
            byte[] sha1 = nCHash.hash("SHA1Hash", data);
            // For example, any message becomes 16 MD5 bytes followed by 20 SHA-1 bytes, 36 in all,
            // and those bytes are what the device pads and signs or verifies.
            byte[] both = new byte[md5.length + sha1.length];
            System.arraycopy(md5, 0, both, 0, md5.length);
            System.arraycopy(sha1, 0, both, md5.length, sha1.length);
            return both;
        }
    }

    public static class MD5withRSA extends nCSignature {
        /**
         * From here on the device hashes the message under the named mechanism, so the inherited
         * input() passes on the raw message.
         */
        public MD5withRSA() { super("RSAhMD5pPKCS1", RSAKey.class); }
    }

    public static class SHA1withRSA extends nCSignature {
        public SHA1withRSA() { super("RSAhSHA1pPKCS1", RSAKey.class); }
    }

    public static class SHA224withRSA extends nCSignature {
        public SHA224withRSA() { super("RSAhSHA224pPKCS1", RSAKey.class); }
    }

    public static class SHA256withRSA extends nCSignature {
        public SHA256withRSA() { super("RSAhSHA256pPKCS1", RSAKey.class); }
    }

    public static class SHA384withRSA extends nCSignature {
        public SHA384withRSA() { super("RSAhSHA384pPKCS1", RSAKey.class); }
    }

    public static class SHA512withRSA extends nCSignature {
        public SHA512withRSA() { super("RSAhSHA512pPKCS1", RSAKey.class); }
    }

    public static class RIPEMD160withRSA extends nCSignature {
        public RIPEMD160withRSA() { super("RSAhRIPEMD160pPKCS1", RSAKey.class); }
    }

    // PSS: salt the length of the digest, MGF1 with the same digest.
    public static class SHA1withRSAandMGF1 extends nCSignature {
        public SHA1withRSAandMGF1() { super("RSAhSHA1pPSS", RSAKey.class); }
    }

    public static class SHA224withRSAandMGF1 extends nCSignature {
        public SHA224withRSAandMGF1() { super("RSAhSHA224pPSS", RSAKey.class); }
    }

    public static class SHA256withRSAandMGF1 extends nCSignature {
        public SHA256withRSAandMGF1() { super("RSAhSHA256pPSS", RSAKey.class); }
    }

    public static class SHA384withRSAandMGF1 extends nCSignature {
        public SHA384withRSAandMGF1() { super("RSAhSHA384pPSS", RSAKey.class); }
    }

    public static class SHA512withRSAandMGF1 extends nCSignature {
        public SHA512withRSAandMGF1() { super("RSAhSHA512pPSS", RSAKey.class); }
    }

    public static class RIPEMD160withRSAandMGF1 extends nCSignature {
        public RIPEMD160withRSAandMGF1() { super("RSAhRIPEMD160pPSS", RSAKey.class); }
    }

    /**
     * DSA mechanisms take only DSAKey keys; setKey refuses an RSA or EC key.
     */
    public static class SHA1withDSA extends nCSignature {
        public SHA1withDSA() { super("DSAhSHA1", DSAKey.class); }
    }

    public static class SHA224withDSA extends nCSignature {
        public SHA224withDSA() { super("DSAhSHA224", DSAKey.class); }
    }

    public static class SHA256withDSA extends nCSignature {
        public SHA256withDSA() { super("DSAhSHA256", DSAKey.class); }
    }

    public static class SHA384withDSA extends nCSignature {
        public SHA384withDSA() { super("DSAhSHA384", DSAKey.class); }
    }

    public static class SHA512withDSA extends nCSignature {
        public SHA512withDSA() { super("DSAhSHA512", DSAKey.class); }
    }

    /**
     * The family check accepts any ECKey, whichever device key type it was imported as.
     */
    public static class SHA1withECDSA extends nCSignature {
        public SHA1withECDSA() { super("ECDSAhSHA1", ECKey.class); }
    }

    public static class SHA224withECDSA extends nCSignature {
        public SHA224withECDSA() { super("ECDSAhSHA224", ECKey.class); }
    }

    public static class SHA256withECDSA extends nCSignature {
        public SHA256withECDSA() { super("ECDSAhSHA256", ECKey.class); }
    }

    public static class SHA384withECDSA extends nCSignature {
        public SHA384withECDSA() { super("ECDSAhSHA384", ECKey.class); }
    }

    /**
     * SHA512withECDSA is the last variant; each variant differs from the others only in its
     * mechanism name and key family.
     */
    public static class SHA512withECDSA extends nCSignature {
        public SHA512withECDSA() { super("ECDSAhSHA512", ECKey.class); }
    }
}
