/*
 * Implements the JCE key-agreement engine in terms of two protected fields, the local key
 * mPrivateKey and the agreed secret mSecret; this class only reads or clears them, so concrete
 * subclasses must set them. engineDoPhase refuses to run until mPrivateKey is set, then hands the
 * real work to implEngineDoPhase. Each engineGenerateSecret variant hands out a copy of mSecret
 * and then clears it, so one completed exchange yields its secret once. Asking for a named secret
 * key sends known symmetric algorithms through importKey, which builds key data in getKeyData and
 * imports it with Utils.importKey into a CoreKey. Every method opens a debug trace with debugFunc
 * and closes it with debugFuncEnd or debugFuncException on each exit path.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_DES2Key;
import com.solrilor.nfast.marshall.M_DES3Key;
import com.solrilor.nfast.marshall.M_DESKey;
import com.solrilor.nfast.marshall.M_KeyData;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_KeyType_Data_DES;
import com.solrilor.nfast.marshall.M_KeyType_Data_DES2;
import com.solrilor.nfast.marshall.M_KeyType_Data_DES3;
import com.solrilor.nfast.marshall.M_KeyType_Data_Random;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

abstract public class nCKeyAgreement extends KeyAgreementSpi
{
    /**
     * Raw agreed secret. Null means either no exchange has completed or the last secret was
     * already handed out; the three generate methods throw IllegalStateException while it is null.
     */
    protected byte[] mSecret       = null;
    /**
     * Local key for the agreement. While null the engine counts as uninitialized and engineDoPhase
     * throws IllegalStateException.
     */
    protected nCKey  mPrivateKey   = null;


    /**
     * Subclasses define how a supplied key is checked and stored; nothing in this class calls it.
     */
    abstract protected void setKey(Key aKey) throws InvalidKeyException;


    /**
     * Wraps implEngineDoPhase with the initialization check and tracing. The two declared
     * exception types are logged and rethrown unchanged, so callers see exactly what the subclass
     * threw.
     */
    protected Key engineDoPhase(Key aKey, boolean aLastPhase)
                                        throws InvalidKeyException, IllegalStateException
    {
        // df is the trace handle; every return or throw below must close it with debugFuncEnd or
        // debugFuncException.
        int df = Utils.getDebug().debugFunc(this, "engineDoPhase", aKey, new Boolean(aLastPhase));
        
        if (mPrivateKey == null)
        {
            IllegalStateException e = new IllegalStateException("The KeyAgreement must be initialized first.");
            Utils.getDebug().debugFuncException(df, e);
            throw e;
        }

        Key ret = null;
        try
        {
        // Subclass computes the phase; this is where mSecret is expected to become non-null on the
        // last phase.
        ret = implEngineDoPhase(aKey, aLastPhase);
        } catch (InvalidKeyException e) {
            Utils.getDebug().debugFuncException(df, e);
            throw e;
        } catch (IllegalStateException e) {
            Utils.getDebug().debugFuncException(df, e);
            throw e;
        }
        Utils.getDebug().debugFuncEnd(df, this, ret);
        return ret;
    }

    abstract protected Key implEngineDoPhase(Key aKey, boolean aLastPhase)
                                        throws InvalidKeyException, IllegalStateException;


    /**
     * Returns the whole secret as a new array, then clears mSecret, so a second call without a new
     * exchange throws IllegalStateException.
     */
    protected byte[] engineGenerateSecret()
                                        throws IllegalStateException
    {
        int df = Utils.getDebug().debugFunc(this, "engineGenerateSecret");

        if (mSecret == null)
        {
            IllegalStateException e = new IllegalStateException("GenerateSecret failed. The key exchange has not yet been completed.");
            Utils.getDebug().debugFuncException(df, e);
            throw e;                             
        }

        // The caller gets a clone, so later changes to the returned array cannot reach the field.
        byte[] sharedSecret = mSecret.clone();
        mSecret = null;
        Utils.getDebug().debugFuncEnd(df, this, sharedSecret);
        return sharedSecret;
    }


    /**
     * Copies the secret into the caller's buffer at aOffset and returns its length, clearing
     * mSecret only on success.
     */
    protected int engineGenerateSecret(byte[] aSharedSecret, int aOffset)
                                    throws IllegalStateException, ShortBufferException
    {
        int df = Utils.getDebug().debugFunc(this, "engineGenerateSecret", aSharedSecret, new Integer(aOffset));
        
        if (mSecret == null)
        {
            IllegalStateException e = new IllegalStateException("GenerateSecret failed. The key exchange has not yet been completed."); 
            Utils.getDebug().debugFuncException(df, e);
            throw e;
        }

        byte[] temp = mSecret.clone();

        // Fits only if the room from aOffset to the end holds the whole secret. Example: a 20-byte
        // secret with a 32-byte buffer fits at offset 12 (32 - 12 = 20) and fills indexes 12 to
        // 31; at offset 13 only 19 bytes remain.
        if( (aSharedSecret != null) && (aSharedSecret.length - aOffset >= temp.length))
        {
            System.arraycopy(temp, 0, aSharedSecret, aOffset, temp.length);
            mSecret = null;
            Utils.getDebug().debugFuncEnd(df, this, new Integer(temp.length));
            return temp.length;
        }
        
        // mSecret is left untouched on this path, so the caller can retry with a larger buffer
        // without redoing the exchange.
        ShortBufferException e = new ShortBufferException("The sharedSecret buffer is not big enough to hold the secret.");
        Utils.getDebug().debugFuncException(df, e);
        throw e;
    }


    /**
     * Turns the secret into a SecretKey for aAlgorithm: a module-imported CoreKey for the listed
     * algorithms, a plain SecretKeySpec holding the full secret for any other name.
     */
    protected SecretKey engineGenerateSecret(String aAlgorithm)
                            throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
    {
        int df = Utils.getDebug().debugFunc(this, "engineGenerateSecret", aAlgorithm);

        if (mSecret == null)
        {
            IllegalStateException e = new IllegalStateException("GenerateSecret failed. The key exchange has not yet been completed."); 
            Utils.getDebug().debugFuncException(df, e);
            throw e;
        }

        // Checked after the state check, so an engine without a secret reports
        // IllegalStateException even when the name is also null.
        if (aAlgorithm == null)
        {
            NoSuchAlgorithmException e = new NoSuchAlgorithmException("A valid algorithm must be specified");
            Utils.getDebug().debugFuncException(df, e);
            throw e;
        }


        // A clone is used because getKeyData may store the array itself in the key data when it is
        // short enough; the clone keeps mSecret out of that structure.
        byte[] sharedSecret = mSecret.clone();

        // The names in the following test must stay in step with the chain in importKey; a name
        // listed here but not there makes importKey throw NoSuchAlgorithmException instead of
        // falling back to SecretKeySpec.
        SecretKey secretKey;

        // Which algorithms can we generate a key for
        if (aAlgorithm.equalsIgnoreCase("DES")          ||
            aAlgorithm.equalsIgnoreCase("DES2")         ||
            aAlgorithm.equalsIgnoreCase("DESede")       ||
            aAlgorithm.equalsIgnoreCase("TripleDES")    ||
            aAlgorithm.equalsIgnoreCase("Triple-DES")   ||
            aAlgorithm.equalsIgnoreCase("DES3")         ||
            aAlgorithm.equalsIgnoreCase("Rijndael")     ||
            aAlgorithm.equalsIgnoreCase("AES")          ||
            aAlgorithm.equalsIgnoreCase("CAST")         ||
            aAlgorithm.equalsIgnoreCase("CAST128")      ||
            aAlgorithm.equalsIgnoreCase("CAST256")      ||
            aAlgorithm.equalsIgnoreCase("Blowfish")     ||
            aAlgorithm.equalsIgnoreCase("Twofish")      ||
            aAlgorithm.equalsIgnoreCase("Serpent")      ||
            aAlgorithm.equalsIgnoreCase("ArcFour"))
            
        {
            // importKey returns a CoreKey, cast here to SecretKey; its InvalidKeyException for a
            // too-short secret propagates without a trace end in this method.
            secretKey = (SecretKey) importKey(sharedSecret, aAlgorithm);
        } else   // Otherwise just create a SecretKeySpec
        {
            secretKey = new SecretKeySpec(sharedSecret, aAlgorithm);
        }

        // Cleared only after the key is built, so if importKey throws, the secret survives and the
        // caller may try another algorithm.
        mSecret = null;
        Utils.getDebug().debugFuncEnd(df, this, secretKey);
        return secretKey;
    }


    /**
     * Builds M_KeyData for a key-type code and raw bytes. Fixed-size DES-family types require at
     * least their full length, take the leading bytes and set DES parity; the other types accept
     * from a minimum up to a maximum, using the array as is when it fits and truncating longer
     * input to the maximum.
     */
    private M_KeyData getKeyData(int aType, byte[] aRawKey)
                    throws NoSuchAlgorithmException, InvalidKeyException
    {
        int df = Utils.getDebug().debugFunc(Utils.class, "getKeyData");
        M_KeyData kd = new M_KeyData();
        kd.type = aType;
        byte[] bytes;
 
        switch (aType)
        {
            case 11: // DES
            {
                M_KeyType_Data_DES data = new M_KeyType_Data_DES();
                kd.data = data;

                M_DESKey deskey = new M_DESKey();
                data.k = deskey;

                // Example: a 20-byte secret yields its first 8 bytes, parity-adjusted; fewer than
                // 8 bytes is rejected.
                if( aRawKey.length < 8 )
                {
                    InvalidKeyException e = new InvalidKeyException("DES key too short");
                    Utils.getDebug().debugFuncException(df, e);
                    throw e;
                }

                bytes = new byte[8];
                System.arraycopy(aRawKey, 0, bytes, 0, 8);
                Utils.setDESParity(bytes);
                deskey.value = bytes;
                kd.data = data;
            }
            break;

            case 12: // DES3
            {
                M_KeyType_Data_DES3 data = new M_KeyType_Data_DES3();
                kd.data = data;

                M_DES3Key des3key = new M_DES3Key();
                data.k = des3key;

                // Needs 24 bytes, three 8-byte DES keys; the first 24 are copied and
                // parity-adjusted.
                if( aRawKey.length < 24)
                {
                   InvalidKeyException e = new InvalidKeyException("DES3 key too short");
                   Utils.getDebug().debugFuncException(df, e);
                   throw e;
                }
                bytes = new byte[24];
                System.arraycopy(aRawKey, 0, bytes, 0, 24);
                Utils.setDESParity(bytes);
                des3key.value = bytes;
                kd.data = data;
            }
            break;

            case 15: // ArcFour
            {
                M_KeyType_Data_Random data = new M_KeyType_Data_Random();
                kd.data = data;

                M_ByteBlock arcfourkey = new M_ByteBlock();
                data.k = arcfourkey;

                // Empty input is rejected; any length from 1 up is accepted.
                if( aRawKey.length < 1)
                {
                    InvalidKeyException e = new InvalidKeyException("ArcFour key too short");
                    Utils.getDebug().debugFuncException(df, e);
                    throw e;

                }

                // Up to 24 bytes are used directly; a 30-byte secret keeps only its first 24.
                if (aRawKey.length <= 24)
                {
                    bytes = aRawKey;
                } else
                {
                    bytes = new byte[24];
                    System.arraycopy(aRawKey, 0, bytes, 0, 24);
                }

                arcfourkey.value = bytes;
                kd.data = data;
            }
            break;

            case 18: // CAST
            {
                M_KeyType_Data_Random data = new M_KeyType_Data_Random();
                kd.data = data;

                M_ByteBlock castkey = new M_ByteBlock();
                data.k = castkey;

                if( aRawKey.length < 1)
                {
                    InvalidKeyException e = new InvalidKeyException("CAST key too short");
                    Utils.getDebug().debugFuncException(df, e);
                    throw e;
                }

                // Accepted length is 1 to 16 bytes; longer secrets keep their first 16.
                if (aRawKey.length <= 16)
                {
                    bytes = aRawKey;
                } else
                {
                    bytes = new byte[16];
                    System.arraycopy(aRawKey, 0, bytes, 0, 16);
                }

                castkey.value = bytes;
                kd.data = data;
            }
            break;

            case 29: // Serpent
            {
                M_KeyType_Data_Random data = new M_KeyType_Data_Random();
                kd.data = data;

                M_ByteBlock serpentkey = new M_ByteBlock();
                data.k = serpentkey;
               
                if( aRawKey.length < 1)
                {
                    InvalidKeyException e = new InvalidKeyException("Serpent key too short");
                    Utils.getDebug().debugFuncException(df, e);
                    throw e;
                }

                // Accepted length is 1 to 32 bytes; longer secrets keep their first 32.
                if (aRawKey.length <= 32)
                {
                    bytes = aRawKey;
                } else
                {
                    bytes = new byte[32];
                    System.arraycopy(aRawKey, 0, bytes, 0, 32);
                }
                
                serpentkey.value = bytes;
                kd.data = data;
            }
            break;

            // As AES is Rijndael we have a Rijndael key type
            case 30: // Rijndael
            {
                M_KeyType_Data_Random data = new M_KeyType_Data_Random();
                kd.data = data;

                M_ByteBlock rijnkey = new M_ByteBlock();
                data.k = rijnkey;
                
                bytes = null;
                if( aRawKey.length < 16 )
                {
                    InvalidKeyException e = new InvalidKeyException("Rijndael key too short");
                    Utils.getDebug().debugFuncException(df, e);
                    throw e;
                }

                // Picks the largest of 16, 24 or 32 bytes not above the input length: 20 gives 16,
                // 24 gives 24, 31 gives 24, 40 gives 32. Since the input is never shorter than the
                // chosen size, the copy below always moves bytes.length bytes.
                if( aRawKey.length < 24 )
                  bytes = new byte[16];
                else if( aRawKey.length < 32)
                  bytes = new byte[24];
                else bytes = new byte[32];

                System.arraycopy(aRawKey, 0, bytes, 0, Math.min(aRawKey.length, bytes.length));

                rijnkey.value = bytes;
                kd.data = data;
            }
            break;

            case 31: // Twofish
            {
                M_KeyType_Data_Random data = new M_KeyType_Data_Random();
                kd.data = data;

                M_ByteBlock twofishkey = new M_ByteBlock();
                data.k = twofishkey;

                // Twofish needs at least 4 bytes.
                if( aRawKey.length < 4 )
                {
                    InvalidKeyException e = new InvalidKeyException("Twofish key too short");
                    Utils.getDebug().debugFuncException(df, e);
                    throw e;
                }

                // Accepted length is 4 to 32 bytes; longer secrets keep their first 32.
                if (aRawKey.length <= 32)
                {
                    bytes = aRawKey;
                } else
                {
                    bytes = new byte[32];
                    System.arraycopy(aRawKey, 0, bytes, 0, 32);
                }

                twofishkey.value = bytes;
                kd.data = data;
            }
            break;

            case 32: // CAST256
            {
                M_KeyType_Data_Random data = new M_KeyType_Data_Random();
                kd.data = data;

                M_ByteBlock cast256key = new M_ByteBlock();
                data.k = cast256key;

                if( aRawKey.length < 1)
                {
                    InvalidKeyException e = new InvalidKeyException("CAST256 key too short");
                    Utils.getDebug().debugFuncException(df, e);
                    throw e;
                }

                // Accepted length is 1 to 32 bytes; longer secrets keep their first 32.
                if (aRawKey.length <= 32)
                {
                    bytes = aRawKey;
                } else
                {
                    bytes = new byte[32];
                    System.arraycopy(aRawKey, 0, bytes, 0, 32);
                }

                cast256key.value = bytes;
                kd.data = data;
            }
            break;

            case 33: // Blowfish
            {
                M_KeyType_Data_Random data = new M_KeyType_Data_Random();
                kd.data = data;

                M_ByteBlock blowfishkey = new M_ByteBlock();
                data.k = blowfishkey;

                if( aRawKey.length < 1)
                {
                    InvalidKeyException e = new InvalidKeyException("Blowfish key too short");
                    Utils.getDebug().debugFuncException(df, e);
                    throw e;
                }

                // Accepted length is 1 to 56 bytes; longer secrets keep their first 56.
                if (aRawKey.length <= 56)
                {
                    bytes = aRawKey;
                } else
                {
                    bytes = new byte[56];
                    System.arraycopy(aRawKey, 0, bytes, 0, 56);
                }
                blowfishkey.value = bytes;
                kd.data = data;
            }
            break;

            case 41: // DES2
            {
                M_KeyType_Data_DES2 data = new M_KeyType_Data_DES2();
                kd.data = data;

                M_DES2Key des2key = new M_DES2Key();
                data.k = des2key;
                
                // Needs 16 bytes, two 8-byte DES keys; the first 16 are copied and
                // parity-adjusted.
                if( aRawKey.length < 16)
                {
                   InvalidKeyException e = new InvalidKeyException("DES2 key too short");
                   Utils.getDebug().debugFuncException(df, e);
                   throw e;
                }

                bytes = new byte[16];
                System.arraycopy(aRawKey, 0, bytes, 0, 16);
                Utils.setDESParity(bytes);
                des2key.value = bytes;
                kd.data = data;
            }
            break;

            // importKey passes only codes handled above, so this branch is reached only by a code
            // outside that set.
            default:
            {
                NoSuchAlgorithmException e = new NoSuchAlgorithmException("The requested algorithm is not supported.");
                Utils.getDebug().debugFuncException(df, e);                
                throw e;
            }
        }
        Utils.getDebug().debugFuncEnd(df, Utils.class);
        return kd;
    }

    /**
     * Maps a case-insensitive algorithm name to a key-type code, builds the key data with
     * getKeyData, imports it into the module with the symmetric-key permissions, and wraps the
     * returned key id in a CoreKey.
     */
    private CoreKey importKey(byte[] aRawBytes, String aAlgorithm)
                                throws NoSuchAlgorithmException, InvalidKeyException
    {
        int df = Utils.getDebug().debugFunc(Utils.class, "importKey", aRawBytes, aAlgorithm);
        M_KeyData keyData = null;
        M_KeyID id = null;

        if (aAlgorithm.equalsIgnoreCase("DES"))
        {
            keyData = getKeyData(11, aRawBytes);
        } else if (aAlgorithm.equalsIgnoreCase("DES2"))
        {
            keyData = getKeyData(41, aRawBytes);
        } else if ((aAlgorithm.equalsIgnoreCase("DESede"))      ||
                   (aAlgorithm.equalsIgnoreCase("TripleDES"))   ||
                   (aAlgorithm.equalsIgnoreCase("Triple-DES"))  ||
                   (aAlgorithm.equalsIgnoreCase("DES3")))
        {
            keyData = getKeyData(12, aRawBytes);
        } else if ((aAlgorithm.equalsIgnoreCase("Rijndael"))    ||
                   (aAlgorithm.equalsIgnoreCase("AES")))
        {
            keyData = getKeyData(30, aRawBytes);
        } else if ((aAlgorithm.equalsIgnoreCase("CAST"))        ||
                   (aAlgorithm.equalsIgnoreCase("CAST128")))
        {
            keyData = getKeyData(18, aRawBytes);
        } else if (aAlgorithm.equalsIgnoreCase("CAST256"))
        {
            keyData = getKeyData(32, aRawBytes);
        } else if (aAlgorithm.equalsIgnoreCase("Blowfish"))
        {
            keyData = getKeyData(33, aRawBytes);
        } else if (aAlgorithm.equalsIgnoreCase("Twofish"))
        {
            keyData = getKeyData(31, aRawBytes);
        } else if (aAlgorithm.equalsIgnoreCase("Serpent"))
        {
            keyData = getKeyData(29, aRawBytes);
        } else if (aAlgorithm.equalsIgnoreCase("ArcFour"))
        {
            keyData = getKeyData(15, aRawBytes);
        } else
        {
            // Reached only for names not listed in engineGenerateSecret, which handles those with
            // SecretKeySpec before calling here.
            NoSuchAlgorithmException e = new NoSuchAlgorithmException("The algorithm " + aAlgorithm + " is not supported.");
            Utils.getDebug().debugFuncException(df, e);
            throw e;
        }

        // Utils.importKey performs the import; its result is logged only when non-null and then
        // passed to CoreKey.getInstance either way.
        id = Utils.importKey(keyData, Utils.SYMKEY_PERMS);
        
        if (id != null)
        {
            Utils.getDebug().reportDebugMessage(4, "created imported keyid "+id.value);
        }

        Utils.getDebug().debugFuncEnd(df, Utils.class);
        return CoreKey.getInstance(id);
    }
}
