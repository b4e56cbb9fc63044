/*
 * Abstract CipherSpi base whose subclasses supply engineDoFinal and the other cipher steps. It
 * moves input of any length through the shared fChannel in blocks of Channel.CHANNEL_CMD_SIZE
 * bytes, collecting the output in one buffer. submitUpdateToChannel keeps the channel open, while
 * submitFinalToChannel ends with a block marked last, which makes Channel close the channel. Key
 * wrapping turns a key into encoded bytes, PKCS#8 for the supported private key types, and
 * encrypts them with engineDoFinal. Unwrapping decrypts with engineDoFinal and rebuilds a private
 * key through the matching factory, or a SecretKeySpec for secret keys.
 */
package com.solrilor.provider;

import com.solrilor.provider.km.KMKey;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherType extends CipherSpi
{
  protected nCKey          fKey;
  protected int            fOpMode;
  protected String         fNFJavaAlgorithm;
  /**
   * Channel both submit methods write to; it must already be open, since Channel.update throws
   * while it has no handle.
   */
  protected Channel fChannel;
  protected String[]       fJCEAliases;

  /**
   * Size comes from Utils.getKeySize rather than from the key's own encoding.
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException
  {
    return Utils.getKeySize(key);
  }   

  /**
   * Sends every block with last false, so the channel stays open for more data. An empty input
   * sends nothing and returns an empty array. Example: 4096 bytes goes out as two full blocks, and
   * the loop then ends with no partial call.
   */
  protected byte[] submitUpdateToChannel(byte[] input)
  {
    ByteArrayOutputStream resultBuffer = null;
    byte[]                cmdBuffer    = null;
    int                   bytesPushed  = 0;
    int                   bytesLeft    = 0;
    byte[]                lastBuffer   = null;
    byte[]                result       = null;

    /* Two object that we are going to need throughout */
    resultBuffer = new ByteArrayOutputStream();
    // Full blocks reuse this buffer; this works because each update call writes its output into
    // resultBuffer before the next copy overwrites the buffer.
    cmdBuffer    = new byte[Channel.CHANNEL_CMD_SIZE];

    for(;bytesPushed < input.length;bytesPushed += Channel.CHANNEL_CMD_SIZE)
    {
      bytesLeft = input.length - bytesPushed;

      // Only a short remainder gets its own array of exact size, so the module never receives
      // trailing bytes from an earlier block.
      if(bytesLeft < Channel.CHANNEL_CMD_SIZE)
      {
        lastBuffer = new byte[bytesLeft];
        System.arraycopy(input,bytesPushed,lastBuffer,0,bytesLeft);
        fChannel.update(lastBuffer,false,resultBuffer); 
        break;
      }

      System.arraycopy(input,bytesPushed,cmdBuffer,0,Channel.CHANNEL_CMD_SIZE);
      
      fChannel.update(cmdBuffer,false,resultBuffer);

    }

    result = resultBuffer.toByteArray();

    return result;
  }

  /**
   * Always sends exactly one block with last true, even for empty input, so the channel is closed
   * when this returns normally. Example: 5000 bytes sends 2048 and 2048 with last false, then 904
   * with last true; exactly 2048 bytes is a single final block.
   */
  protected byte[] submitFinalToChannel(byte[] input)
  {
    byte[]                result       = null;
    byte[]                cmdBuffer    = null;
    byte[]                lastBuffer   = null;
    int                   bytesPushed  = 0;
    int                   bytesLeft    = 0;
    ByteArrayOutputStream resultBuffer = null;
  
    resultBuffer = new ByteArrayOutputStream();
    cmdBuffer    = new byte[Channel.CHANNEL_CMD_SIZE];

    for(;;)
    {
      bytesLeft = input.length - bytesPushed;      

      // Using <= here, where the update path uses <, makes a remainder of exactly one full block
      // the final block instead of leaving nothing to mark as last.
      if(bytesLeft <= Channel.CHANNEL_CMD_SIZE)
      {
        lastBuffer = new byte[bytesLeft];
        System.arraycopy(input,bytesPushed,lastBuffer,0,bytesLeft);
        fChannel.update(lastBuffer,true,resultBuffer);
        break; // final command sent lets bail
      }

      System.arraycopy(input, bytesPushed, cmdBuffer, 0, Channel.CHANNEL_CMD_SIZE);

      fChannel.update(cmdBuffer, false,resultBuffer);

      bytesPushed += Channel.CHANNEL_CMD_SIZE;
    }

    result = resultBuffer.toByteArray();

    // only thing we return is result
    return result;
  }

  /**
   * Hardware-held keys are refused. DH, DSA and EC private keys go through their factories into
   * specs and then into PKCS#8. RSA CRT keys are copied into a spec directly. Every other key uses
   * its own getEncoded bytes.
   */
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
  {
     int df = Utils.getDebug ().debugFunc (this, "engineWrap", key);
     byte[] keyMaterial;
     byte[] wrappedKey;

     if (key instanceof KMKey) {
       InvalidKeyException e = new InvalidKeyException("Key wrapping is not supported for hardware protected keys.");
       Utils.getDebug ().debugFuncException (df, e);
       throw e;
     }

     if (key instanceof DHPrivateKey) {
       try {
         nCDHKeyFactory dhKF = new nCDHKeyFactory();
         KeySpec spec = dhKF.engineGetKeySpec(key, DHPrivateKeySpec.class);
         PKCS8EncodedKeySpec pkcs8spec = PKCS8Conv.fromDHPrivate((DHPrivateKeySpec) spec);
         keyMaterial = pkcs8spec.getEncoded();
       } 
       catch (InvalidKeySpecException e) {
         InvalidKeyException ike = new InvalidKeyException("Invalid wrapped PKCS8 key specification encountered when wrapping DH private key");
         Utils.getDebug().debugFuncException(df, ike);
         throw ike;
       }
     }
     else if (key instanceof DSAPrivateKey) {
       try {
         nCDSAKeyFactory dsaKF = new nCDSAKeyFactory();
         KeySpec spec = dsaKF.engineGetKeySpec(key, DSAPrivateKeySpec.class);
         PKCS8EncodedKeySpec pkcs8spec = PKCS8Conv.fromDSAPrivate((DSAPrivateKeySpec) spec);
         keyMaterial = pkcs8spec.getEncoded();
       } 
       catch (InvalidKeySpecException e) {
         InvalidKeyException ike = new InvalidKeyException("Invalid wrapped PKCS8 key specification encountered when wrapping DSA private key");
         Utils.getDebug().debugFuncException(df, ike);
         throw ike;
       }
     }
    
     else if (key instanceof RSAPrivateCrtKey) {
         // All CRT fields are copied from the key's getters, so no factory is needed for this
         // branch.
         RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey)key;
         RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(rsaKey.getModulus(),
                 rsaKey.getPublicExponent(), rsaKey.getPrivateExponent(),
                 rsaKey.getPrimeP(), rsaKey.getPrimeQ(),
                 rsaKey.getPrimeExponentP(), rsaKey.getPrimeExponentQ(),
                 rsaKey.getCrtCoefficient());
         PKCS8EncodedKeySpec pkcs8spec = PKCS8Conv.fromRSAPrivate(spec);
         keyMaterial = pkcs8spec.getEncoded();
     } 
     else if (key instanceof ECPrivateKey) {
       try {
          nCECKeyFactory ecKF = nCECKeyFactory.createFactory(key.getAlgorithm());
          KeySpec spec = ecKF.engineGetKeySpec(key, ECPrivateKeySpec.class);
          PKCS8EncodedKeySpec pkcs8spec = PKCS8Conv.fromECPrivate((ECPrivateKeySpec) spec);
          keyMaterial = pkcs8spec.getEncoded();
       } 
       catch (InvalidKeySpecException e) {
	 InvalidKeyException ike = new InvalidKeyException("Invalid wrapped PKCS8 key specification encountered when wrapping EC private key");
	 Utils.getDebug().debugFuncException(df, ike);
	 throw ike;	    
       }
     }

    else {
         // Secret keys and public keys take this path, and their encoding is encrypted as it is.
         keyMaterial = key.getEncoded();
     }

     // encrypt the encoded key material with this cipher
     try {
         wrappedKey = engineDoFinal(keyMaterial, 0, keyMaterial.length );
         Utils.getDebug().debugFuncEnd (df, this, wrappedKey);
         return wrappedKey;
     }
     catch (BadPaddingException bpe ) {
         // A padding failure during encryption is reported as IllegalBlockSizeException, one of
         // the two checked types engineWrap may throw.
         IllegalBlockSizeException e = new IllegalBlockSizeException( "Unsuitable padding mode for wrapping this key type" );
	 Utils.getDebug ().debugFuncException (df, e);
         throw e;
     }
  }

  /**
   * Decryption runs first for every key type, so public and unknown types are refused only after
   * engineDoFinal. Block size and padding failures from decryption both become
   * InvalidKeyException.
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    int df = Utils.getDebug ().debugFunc (this, "engineUnwrap", wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType));
    byte[] unwrappedKeyMaterial;

    try {
      unwrappedKeyMaterial = engineDoFinal(wrappedKey, 0, wrappedKey.length);

      // Private key material is read as PKCS#8 and matched on the algorithm name, ignoring case.
      if(wrappedKeyType == Cipher.PRIVATE_KEY) 
      { 
	      PrivateKey result;
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(unwrappedKeyMaterial);
        if(wrappedKeyAlgorithm.equalsIgnoreCase("DH")) {
            try {
                DHPrivateKeySpec dhSpec = PKCS8Conv.toDHPrivate(spec);
                nCDHKeyFactory dhKF = new nCDHKeyFactory();
        	      result = dhKF.engineGeneratePrivate(dhSpec);
            }
            catch (InvalidKeySpecException e) {
                InvalidKeyException ike = new InvalidKeyException("Invalid wrapped PKCS8 key specification encountered when unwrapping DH private key");
      	        Utils.getDebug().debugFuncException(df, ike);
                throw ike;
            }
    	}
        else if(wrappedKeyAlgorithm.equalsIgnoreCase("DSA")) {
            try {
                DSAPrivateKeySpec dsaSpec = PKCS8Conv.toDSAPrivate(spec);
                nCDSAKeyFactory dsaKF = new nCDSAKeyFactory();
                result = dsaKF.engineGeneratePrivate(dsaSpec);
            }
            catch (InvalidKeySpecException e) {
                InvalidKeyException ike = new InvalidKeyException("Invalid wrapped PKCS8 key specification encountered when unwrapping DSA private key");
                Utils.getDebug().debugFuncException(df, ike);
                throw ike;
            }
    	}
        else if(wrappedKeyAlgorithm.equalsIgnoreCase("RSA")) {
            try {
                RSAPrivateKeySpec rsaSpec = PKCS8Conv.toRSAPrivate(spec);
                nCRSAKeyFactory rsaKF = new nCRSAKeyFactory();
    	        result = rsaKF.engineGeneratePrivate(rsaSpec);
            }
            catch (InvalidKeySpecException e) {
                InvalidKeyException ike = new InvalidKeyException("Invalid wrapped PKCS8 key specification encountered when unwrapping RSA private key");
                Utils.getDebug().debugFuncException(df, ike);
                throw ike;
            }
    	} 

        else if(wrappedKeyAlgorithm.equalsIgnoreCase("EC") ||
            wrappedKeyAlgorithm.equalsIgnoreCase("ECDSA") ||
            wrappedKeyAlgorithm.equalsIgnoreCase("ECDH"))
        {
            try {
                // EC, ECDSA and ECDH all parse the same PKCS#8 bytes; the given name only selects
                // which factory builds the key.
                nCECKeyFactory ecKF = nCECKeyFactory.createFactory(wrappedKeyAlgorithm);
                ECPrivateKeySpec ecSpec = PKCS8Conv.toECPrivate(spec.getEncoded());
                result = ecKF.engineGeneratePrivate(ecSpec);
            }
            catch (InvalidKeySpecException e) {
                InvalidKeyException ike = new InvalidKeyException("Invalid wrapped PKCS8 key specification encountered " +
                "when unwrapping "+ wrappedKeyAlgorithm +" private key");
                Utils.getDebug().debugFuncException(df, ike);
                throw ike;
            }
    	} 

   	 else
   	 {
   	    // Any private key algorithm not named above is refused, even though its bytes were
   	    // decrypted.
   	    InvalidKeyException e = new InvalidKeyException("Unwrapping private keys is not supported");
	    Utils.getDebug ().debugFuncException (df, e);
   	    throw e;
   	 }
        Utils.getDebug().debugFuncEnd(df, this, result);
   	    return result;

      } else if (wrappedKeyType == Cipher.PUBLIC_KEY) {
    	InvalidKeyException e = new InvalidKeyException("Unwrapping public keys is not supported");
	    Utils.getDebug ().debugFuncException (df, e);
   	    throw e;
      } else if (wrappedKeyType == Cipher.SECRET_KEY) {
    	// The decrypted bytes and the caller's algorithm name are taken as given, with no check on
    	// length or name.
    	SecretKeySpec spec = new SecretKeySpec(unwrappedKeyMaterial, wrappedKeyAlgorithm);
	    Utils.getDebug ().debugFuncEnd (df, this);
    	return spec;
      } else {
    	InvalidKeyException e = new InvalidKeyException("Unknown wrapped key type, supported values are Cipher.PRIVATE_KEY, Cipher.PUBLIC_KEY and Cipher.SECRET_KEY");
        Utils.getDebug ().debugFuncException (df, e);
        throw e;
      }
    } catch (IllegalBlockSizeException ibse) {
        InvalidKeyException e = new InvalidKeyException("Unsuitable block size for this wrapped key material");
        Utils.getDebug ().debugFuncException (df, e);
        throw e;
    } catch (BadPaddingException bpe) {
        InvalidKeyException e = new InvalidKeyException("Unsuitable padding mode for this wrapped key material");
        Utils.getDebug ().debugFuncException (df, e);
        throw e;
    }
  }   

}
