/*
 * Provides CTR mode in software. preProcess gives the channel the counter as one big-endian block
 * and keeps the input block, and postProcess XORs the channel output with that block and then
 * advances the counter.
 */
package com.solrilor.provider;

import java.math.BigInteger;

public class CTRCipherMode extends SoftwareCipherModeEngine {

	BigInteger fCounter;
	
	byte[] fPlainText;

  int fBlockSize;

  int fCounterLength;

  BigInteger fMaxValue;

	CTRCipherMode(int opMode, byte[] iv, int blockSize)
	{
		super(opMode);
		// The IV is read as an unsigned number.
		fCounter = new BigInteger(1, iv);
		fBlockSize = blockSize;
    fCounterLength = blockSize;
    if (fCounterLength > 0) {
      fMaxValue = BigInteger.ONE.shiftLeft(8 * fCounterLength).subtract(BigInteger.ONE);
    } else {
      fMaxValue = BigInteger.ZERO;
    }
	}

	byte[] preProcess( byte[] plainText)
	{	 
		fPlainText = plainText;
		byte[] result = new byte[fBlockSize];
		// toByteArray can add a leading sign byte or drop leading zeros, so only the low bytes are
		// copied, right-aligned, to give exactly fBlockSize bytes.
		byte[] counterBytes = fCounter.toByteArray();
		int length = Math.min(counterBytes.length, fCounterLength);
		System.arraycopy(counterBytes, counterBytes.length - length, result, fCounterLength - length, length);
		return result;
	}

	byte[] postProcess( byte[] cipherText)
	{
		// increment counter
		fCounter = fCounter.add(BigInteger.ONE);
		// The counter wraps to zero after its maximum; with 16-byte blocks, a counter whose bytes
		// are all 0xFF becomes 0 once incremented.
		if (fCounter.compareTo(fMaxValue) == 1) {
			fCounter = BigInteger.ZERO;
		}
		return super.xorArray( cipherText, fPlainText);
	}
	
	int getChannelModeEncryptNFMech() {
		return 1;
	}
	
	int getChannelModeDecryptNFMech() {
		return 1;
	}
}
