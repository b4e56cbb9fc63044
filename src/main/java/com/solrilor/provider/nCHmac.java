package com.solrilor.provider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

/**
 * Base for the HMAC SPIs. Input is collected here and MACed on the device with the key (an nCKey,
 * or any other key, imported first) in one Sign command under the class's HMAC mechanism.
 */
abstract public class nCHmac extends MacSpi
{
    private final String fMech;
    private final int fLength;
    private nCKey fKey = null;
    private final ByteArrayOutputStream fData = new ByteArrayOutputStream();

    protected nCHmac(String mech, int length)
    {
        fMech = mech;
        fLength = length;
    }

    protected int engineGetMacLength()
    {
        return fLength;
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException
    {
        int df = Utils.getDebug().debugFunc(this, "engineInit", key, params);
        try {
            fKey = key instanceof nCKey ? (nCKey) key : new nCImportedKey(key);
        } catch (InvalidKeyException e) {
            Utils.getDebug().debugFuncException(df, e);
            throw e;
        }
        fData.reset();
        Utils.getDebug().debugFuncEnd(df, this);
    }

    protected void engineUpdate(byte input)
    {
        fData.write(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len)
    {
        fData.write(input, offset, len);
    }

    protected byte[] engineDoFinal()
    {
        int df = Utils.getDebug().debugFunc(this, "engineDoFinal");
        byte[] ret = nCSignature.sign(fKey, fMech, fData.toByteArray());
        fData.reset();
        Utils.getDebug().debugFuncEnd(df, this, ret);
        return ret;
    }

    protected void engineReset()
    {
        fData.reset();
    }
}
