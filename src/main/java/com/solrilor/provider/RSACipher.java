/*
 * Implements a JCE RSA cipher whose arithmetic runs on the hardware module. engineSetPadding picks
 * a mechanism number and a no-padding flag, and engineInit checks the mode against the key type
 * and wraps the key. Update calls only buffer bytes; doFinal sends the whole buffer as one encrypt
 * or decrypt command. Encrypt and wrap require a public key, decrypt and unwrap a private key. The
 * padding chosen before doFinal decides both the command that is built and the input limit in
 * maxLen, and each doFinal yields a single RSA block.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_CipherText;
import com.solrilor.nfast.marshall.M_Cmd_Args_Decrypt;
import com.solrilor.nfast.marshall.M_Cmd_Args_Encrypt;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Decrypt;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Encrypt;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_IV;
import com.solrilor.nfast.marshall.M_Mech_Cipher_RSApPKCS1;
import com.solrilor.nfast.marshall.M_Mech_IV_RSApPKCS1OAEP;
import com.solrilor.nfast.marshall.M_PlainText;
import com.solrilor.nfast.marshall.M_PlainTextType_Data_Bignum;
import com.solrilor.nfast.marshall.M_PlainTextType_Data_Bytes;
import com.solrilor.nfast.marshall.M_Reply;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/*
 * Cipher implementation for use with JCE providing RSA encryption and
 * decryption with PKCS#1, OAEP or no padding on solriLor hardware.
 */
public class RSACipher extends CipherType {
	/**
	 * Values used here are 2 for PKCS#1 and raw RSA, 61 for OAEP SHA-1, and 195 to 198 for OAEP
	 * SHA-224 to SHA-512; encrypt, decrypt and maxLen all switch on it.
	 */
	private int channelMech = 2; //Default is M_Mech_RSApPKCS1
	/**
	 * When true, mechanism 2 is still used, but plaintext travels as a bignum (type 3) instead of
	 * bytes (type 1), and maxLen allows the full modulus length.
	 */
	private boolean noPadding = false;

	/**
	 * Holds every byte given to update and doFinal until the operation runs; it is created by
	 * engineInit and replaced after each doFinal, so init must come before any update.
	 */
	private ByteArrayOutputStream data;

	/**
	 * Subtracted from the modulus byte length in maxLen; with SHA-1's 20-byte digest, 2 * 20 + 2 =
	 * 42.
	 */
	private final int OAEP_SHA1_PAD_SIZE = 42; 	// 2 * hash length + 2
	private final int OAEP_SHA224_PAD_SIZE = 58; // 2 * hash length + 2
	private final int OAEP_SHA256_PAD_SIZE = 66; // 2 * hash length + 2
	private final int OAEP_SHA384_PAD_SIZE = 98; // 2 * hash length + 2
	private final int OAEP_SHA512_PAD_SIZE = 130; // 2 * hash length + 2
	private final int PKCS1_PADDING_SIZE = 11;	// minimum PKCS#1 v1.5 padding overhead

	/**
	 * Only the names ECB and SSL are accepted, and neither changes behaviour, since each operation
	 * is a single RSA block.
	 */
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (!mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("SSL"))
			throw new NoSuchAlgorithmException("RSACipher does not support " + mode + " mode");
	}

	/**
	 * Extracts the digest number from names like OAEPWithSHA-256AndMGF1Padding, ignoring case, and
	 * returns 0 if the prefix or suffix is missing or the middle is not an integer. Example: the
	 * upper-cased name has 29 characters and ends with the 14-character long suffix, so endIndex
	 * is 15; startIndex 11 points at '-', moves to 12, and substring 12..15 gives 256.
	 * OAEPWithSHA1AndMGF1 gives endIndex 12 and the digit 1.
	 */
	private int getOAEPhash(String padding) {

		final String prefix = "OAEPWITHSHA";
		final String shortSuffix = "ANDMGF1";
		final String longSuffix = "ANDMGF1PADDING";

		String padUpper = padding.toUpperCase();

		int startIndex = prefix.length();
		int endIndex = 0;
		int shaNum = 0;
		

		if (padUpper.startsWith(prefix)) {

			// A name ending in PADDING cannot end in ANDMGF1, so at most one of these tests
			// matches.
			if (padUpper.endsWith(shortSuffix))
				endIndex = padUpper.length() - shortSuffix.length();
			else if (padUpper.endsWith(longSuffix))
				endIndex = padUpper.length() - longSuffix.length();

			// endIndex stays 0 when neither suffix matches, which skips parsing; it must also
			// exceed startIndex so that the substring is not empty.
			if (endIndex > startIndex) {
				if (padUpper.charAt(startIndex) == '-')
					startIndex++;

				// A non-numeric middle yields 0, which engineSetPadding does not treat as an OAEP
				// name, so such a name is then rejected unless it matches a later case.
				try {
					shaNum = Integer.parseInt(padUpper.substring(startIndex, endIndex));
				} catch (NumberFormatException e) {
					shaNum = 0;
				}
			}
			
		}
		return shaNum;
	}

	/**
	 * Maps a JCE padding name to a mechanism. "OAEP" or "OAEPPadding" alone and SHA1 give 61, SHA-224/256/384/512
	 * give 195 to 198, and any other digest number is rejected.
	 */
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {

		int shaNum = 0;

		// Reset before matching so that choosing any padding after NoPadding leaves the flag off.
		noPadding = false;
		
		// OAEP padding, optionally with the SHA variant named in the padding string
		if (padding.equalsIgnoreCase("OAEP") || padding.equalsIgnoreCase("OAEPPadding"))
			channelMech = 61; // OAEP with SHA-1
		else if ((shaNum = getOAEPhash(padding)) > 0) {
			// For example, OAEPWithSHA-3AndMGF1Padding parses to 3 and reaches the default case.
			switch (shaNum){
			case 1: channelMech = 61; break;
			case 224: channelMech = 195; break;
			case 256: channelMech = 196; break;
			case 384: channelMech = 197; break;
			case 512: channelMech = 198; break;
			default : throw new NoSuchPaddingException("RSACipher does not support " + padding
					+ " padding");
			}
		} else if (padding.equalsIgnoreCase("PKCS#1") || padding.equalsIgnoreCase("PKCS1") || padding.equalsIgnoreCase("PKCS1Padding"))
			channelMech = 2; // M_Mech_RSApPKCS1
		else if (padding.equalsIgnoreCase("NoPadding")) {
			// NoPadding reuses the PKCS#1 mechanism number; the flag alone switches encrypt and
			// decrypt to bignum plaintext.
			channelMech = 2; noPadding = true;
		}
		else
			throw new NoSuchPaddingException("RSACipher does not support " + padding
					+ " padding");
	}

	/**
	 * Returning 0 follows the JCE convention for a cipher that is not a block cipher.
	 */
	protected int engineGetBlockSize() {
		return 0;
	}

	/**
	 * No IV or parameters are exposed; the OAEP IV sent to the module is always empty.
	 */
	protected byte[] engineGetIV() {
		return null;
	}

	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	/**
	 * With null parameters, the spec overload throws InvalidAlgorithmParameterException only for a
	 * bad opmode, which is rethrown as InvalidKeyException to fit this signature.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, null);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	/**
	 * Forwards with a null spec, so the given AlgorithmParameters and random source are not passed
	 * on.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		engineInit(opmode, key, (AlgorithmParameterSpec) null, null);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE
				&& opmode != Cipher.WRAP_MODE && opmode != Cipher.UNWRAP_MODE)
			throw new InvalidAlgorithmParameterException(
					"Operation mode must be Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE, Cipher.WRAP_MODE or Cipher.UNWRAP_MODE");
		fOpMode = opmode;

		// Either key type passes this first test; the mode checks below then require the matching
		// half of the pair.
		if (!(key instanceof RSAPublicKey) && !(key instanceof RSAPrivateKey))
			throw new InvalidKeyException(
					"Key must be a subclass of either RSAPublicKey or RSAPrivateKey");
		if ((opmode == Cipher.ENCRYPT_MODE) || (opmode == Cipher.WRAP_MODE)) {
			if (!(key instanceof RSAPublicKey)) {
				throw new InvalidKeyException(
						"RSACipher only supports Cipher.ENCRYPT_MODE and Cipher.WRAP_MODE using an RSAPublicKey");
			}
		} else if ((opmode == Cipher.DECRYPT_MODE)|| (opmode == Cipher.UNWRAP_MODE)) {
			if (!(key instanceof RSAPrivateKey)) {
				throw new InvalidKeyException(
						"RSACipher only supports Cipher.DECRYPT_MODE and Cipher.UNWRAP_MODE using an RSAPrivateKey");
			}
		}

		// Keys already backed by the module are used directly; any other RSA key is wrapped in
		// nCImportedKey so that fKey can be asked for getKeyID and getKeySize.
		if (key instanceof nCKey)
			fKey = (nCKey) key;
		else
			fKey = new nCImportedKey(key);

		// Any non-null spec, OAEPParameterSpec included, is refused; the OAEP digest comes only
		// from the padding name.
		if (params != null)
			throw new InvalidAlgorithmParameterException("RSACipher does not support algorithm parameters");

		// A fresh buffer discards bytes left over from an earlier operation that was never
		// finished.
		data = new ByteArrayOutputStream();
	}

	/**
	 * Rounds the key size in bits up to whole bytes, the length of one RSA block: 2048 gives 256,
	 * and 1025 gives 128 + 1 = 129. Returns 0 before init.
	 */
	protected int engineGetOutputSize(int inputLen) {
		if (this.fKey != null) {
			int keySize = this.fKey.getKeySize();
			int resultSize = keySize / 8;
			if ((keySize % 8) != 0)
				resultSize++;
			return resultSize;
		} else
			return 0;
	}

	/**
	 * Update output is always empty because bytes are only buffered, so this returns 0; the
	 * output-space check still requires room for inputLen bytes.
	 */
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws ShortBufferException {
		if ((inputOffset < 0) || (outputOffset < 0))
			throw new ShortBufferException("Encountered negative offset argument");
		if (inputLen < 0)
			throw new ShortBufferException("Encountered negative input length argument");
		if (outputOffset + inputLen > output.length)
			throw new ShortBufferException("Insufficient output space for input");
		if (inputOffset + inputLen > input.length)
			throw new ShortBufferException("Insufficient input for input length");

		byte[] result = this.engineUpdate(input, inputOffset, inputLen);

		for (int i = 0; i < result.length; i++)
			output[outputOffset + i] = result[i];
		return result.length;
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		if ((inputOffset < 0) || (outputOffset < 0))
			throw new ShortBufferException("Encountered negative offset argument");
		if (inputLen < 0)
			throw new ShortBufferException("Encountered negative input length argument");
		// Room is required for a full modulus-sized block, for example 256 bytes for a 2048-bit
		// key, whatever the input length.
		if (outputOffset + engineGetOutputSize(inputLen) > output.length)
			throw new ShortBufferException("Insufficient output space for input");
		if (inputOffset + inputLen > input.length)
			throw new ShortBufferException("Insufficient input for input length");

		byte[] result = this.engineDoFinal(input, inputOffset, inputLen);

		for (int i = 0; i < result.length; i++)
			output[outputOffset + i] = result[i];
		return result.length;
	}

	/**
	 * Appends to the buffer and returns an empty array; the cipher runs only in doFinal. Null
	 * input becomes an empty array.
	 */
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		if (input == null)
			input = new byte[0];
		data.write(input, inputOffset, inputLen);
		return new byte[0];
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		if (input == null)
			input = new byte[0];


		// Counts earlier update bytes plus this input before anything is written, so an over-long
		// request leaves the buffer unchanged.
		if( data.size() + inputLen > maxLen() )
			throw new IllegalBlockSizeException( "Too much data passed to this cipher for current key "
							+ "length and padding. Maximum data size is: "+maxLen());
		data.write(input, inputOffset, inputLen);
		byte[] result;

		// Wrap uses the encrypt path and unwrap the decrypt path; both read the same byte buffer.
		if ((fOpMode == Cipher.ENCRYPT_MODE) || (fOpMode == Cipher.WRAP_MODE)) {
			result = encrypt(data);
		} else {
			result = decrypt(data);
		}
		// A new buffer lets the same initialised cipher run another operation with the same key
		// and mode.
		data = new ByteArrayOutputStream();
		return result;
	}

	/**
	 * Builds command 15 with the key ID, mechanism and buffered plaintext, sends it with
	 * Utils.transact, and converts the returned bignum to bytes at a length taken from
	 * Conversions.getByteLength of the key size.
	 */
	private byte[] encrypt(ByteArrayOutputStream data) throws BadPaddingException {
		M_Command cmd = new M_Command();
		cmd.cmd = 15L;

		M_PlainText plain = new M_PlainText();
		// Raw RSA sends the data as a number (plaintext type 3); padded mechanisms send plain
		// bytes (type 1) for the module to pad.
		if (noPadding) {
			plain.type = 3L;
			M_PlainTextType_Data_Bignum ptb = new M_PlainTextType_Data_Bignum();
			ptb.m = Conversions.toRSABignum(data.toByteArray());
			plain.data = ptb;
		} else {
			plain.type = 1L;
			M_PlainTextType_Data_Bytes ptb = new M_PlainTextType_Data_Bytes();
			ptb.data = new M_ByteBlock(data.toByteArray());
			plain.data = ptb;
		}

		M_Cmd_Args_Encrypt args = new M_Cmd_Args_Encrypt();
		args.flags = 0;
		args.key = this.fKey.getKeyID();
		args.mech = this.channelMech;
		args.plain = plain;
		cmd.args = args;

		// If we use a mech type that requires an IV we need to set it even if
		// it is defaulting to 0 size.
		if (this.channelMech == 61 ||
				this.channelMech == 195 ||
				this.channelMech == 196 ||
				this.channelMech == 197 ||
				this.channelMech == 198) {
			M_IV iv = new M_IV();
			iv.mech = channelMech;
			iv.iv = new M_Mech_IV_RSApPKCS1OAEP(new M_ByteBlock(new byte[0]));
			args.set_given_iv(iv);
		}

		M_Reply reply = Utils.transact(cmd,true);

		// Any nonzero status is reported as BadPaddingException, with the status code in the
		// message.
		if (reply.status != 0L)
			throw new BadPaddingException("RSACipher failed to complete encryption operation in doFinal(): "
					+ reply.status);

		M_Cmd_Reply_Encrypt resultReply = (M_Cmd_Reply_Encrypt) reply.reply;
		M_CipherText resultCipherText = resultReply.cipher;
		// The reply is read as an RSA bignum for every mechanism used here, OAEP included.
		M_Mech_Cipher_RSApPKCS1 rsaBigNum = (M_Mech_Cipher_RSApPKCS1) resultCipherText.data;

		return Conversions.fromRSABignum(rsaBigNum.m, Conversions.getByteLength(fKey.getKeySize()));
	}

	/**
	 * Mirrors encrypt with command 16. The buffer becomes the ciphertext bignum, and reply_type
	 * asks for a bignum (3) when unpadded or bytes (1) otherwise. The plaintext is returned in
	 * whichever form the reply carries.
	 */
	private byte[] decrypt(ByteArrayOutputStream data) throws BadPaddingException {
		M_Command cmd = new M_Command();
		cmd.cmd = 16L;

		M_Cmd_Args_Decrypt args = new M_Cmd_Args_Decrypt();
		args.flags = 0;
		args.key = this.fKey.getKeyID();
		args.mech = this.channelMech;
		if (noPadding)
			args.reply_type = 3L;
		else
			args.reply_type = 1L;

		M_CipherText cipherText = new M_CipherText();
		cipherText.mech = this.channelMech;
		
		// Condition required so we don't try to set an IV to plainText mechanisms
		if (this.channelMech == 61 ||
				this.channelMech == 195 ||
				this.channelMech == 196 ||
				this.channelMech == 197 ||
				this.channelMech == 198) {
			cipherText.iv = new M_Mech_IV_RSApPKCS1OAEP(new M_ByteBlock(new byte[0]));
		}
		M_Mech_Cipher_RSApPKCS1 rsaCipherText = new M_Mech_Cipher_RSApPKCS1();
		cipherText.data = rsaCipherText;
		rsaCipherText.m = Conversions.toRSABignum(data.toByteArray());
		args.cipher = cipherText;
		cmd.args = args;

		M_Reply reply = Utils.transact(cmd,true);

		if (reply.status != 0L)
			throw new BadPaddingException("RSACipher failed to complete decryption operation in doFinal(): "
					+ reply.status);
    		M_PlainTextType_Data_Bytes pb;
		M_Cmd_Reply_Decrypt resultReply = (M_Cmd_Reply_Decrypt) reply.reply;
		// Type 1 bytes are returned as they are; any other type is read as a bignum, converted to
		// bytes and passed through Utils.trimZeroes.
		if (resultReply.plain.type==1L) {
    			pb = (M_PlainTextType_Data_Bytes) resultReply.plain.data;
                return pb.data.value;
		} else {
			M_PlainTextType_Data_Bignum pb2 = (M_PlainTextType_Data_Bignum) resultReply.plain.data;
			return Utils.trimZeroes(pb2.m.value.toByteArray());
		}
	}

	/**
	 * Largest total input doFinal accepts. For encrypt and wrap it is the modulus byte length
	 * minus the padding overhead: a 2048-bit key gives 256 unpadded, 245 with PKCS#1, 214 with
	 * OAEP SHA-1 and 190 with OAEP SHA-256. For decrypt and unwrap it is the modulus length in
	 * bytes, rounded up.
	 */
	private int maxLen() {
		if( (fOpMode == Cipher.ENCRYPT_MODE) || (fOpMode == Cipher.WRAP_MODE) ) {
			// The bit count is truncated here, so a 1025-bit key gives 128, while the decrypt
			// branch rounds up to 129.
			int emLen = fKey.getKeySize()/8;
			switch (channelMech){
			case 2:
				return (noPadding ? emLen : emLen-PKCS1_PADDING_SIZE);
			case 61:
				return emLen - OAEP_SHA1_PAD_SIZE;
			case 195:
				return emLen - OAEP_SHA224_PAD_SIZE;
			case 196:							
				return emLen - OAEP_SHA256_PAD_SIZE;
			case 197:
				return emLen - OAEP_SHA384_PAD_SIZE;
			case 198:
				return emLen - OAEP_SHA512_PAD_SIZE;
			default:
				return 0;
			}	
		} else {
			return (fKey.getKeySize()-1)/8 + 1 ;
		}	
	}	
}
