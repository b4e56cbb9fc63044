/*
 * Provides CFB chaining in software. preProcess hands the channel the feedback register, which
 * starts as the IV, and keeps the input block; postProcess XORs the channel output with that
 * block. Encryption feeds back the ciphertext it produced, and decryption feeds back the
 * ciphertext it received.
 */
package com.solrilor.provider;

import javax.crypto.Cipher;

public class CFBCipherMode extends SoftwareCipherModeEngine {

	byte[] fPreviousResult;
	byte[] fPlainText;

	CFBCipherMode(int opMode, byte[] iv)
	{
		super(opMode);
		fPreviousResult= iv;
	}

	byte[] preProcess( byte[] plainText)
	{
		fPlainText = plainText;
		
		return fPreviousResult;
	}

	byte[] postProcess( byte[] cipherText)
	{     
		//save the output
		if(fOpMode==Cipher.ENCRYPT_MODE||fOpMode==Cipher.WRAP_MODE)
		{       
			fPreviousResult = xorArray( cipherText, fPlainText);
			return fPreviousResult;
		}else
		{
			fPreviousResult = fPlainText;
			return xorArray( cipherText, fPlainText);
		}

	}
	
	int getChannelModeEncryptNFMech() {
		return 1;
	}
	
	int getChannelModeDecryptNFMech() {
		return 1;
	}

}
