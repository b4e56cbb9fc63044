/*
 * Output-feedback mode: preProcess saves each input block and returns the previous output,
 * starting with the IV; postProcess keeps the new output as the next feedback and XORs it with the
 * saved input, so calls must alternate.
 */
package com.solrilor.provider;

public class OFBCipherMode extends SoftwareCipherModeEngine
{
    byte[]                          fPreviousResult;
    byte[]                          fPlainText;

    OFBCipherMode(int opMode, byte[] iv)
    {
        super(opMode); 

        fPreviousResult = iv;
    }

    @Override
    byte[] preProcess(final byte[] plainText)
    {
        fPlainText = plainText;

        return fPreviousResult;
    }

    @Override
    byte[] postProcess(final byte[] cipherText)
    {
        // Store the output as feedback before XORing, since the result returned is the XOR, not
        // the stored output.
        fPreviousResult = cipherText;

        return super.xorArray(cipherText, fPlainText);
    }

    @Override
    int getChannelModeEncryptNFMech()
    {
        return 1;
    }

    @Override
    int getChannelModeDecryptNFMech()
    {
        // Same mech used for decryption
        return 1;
    }
}
