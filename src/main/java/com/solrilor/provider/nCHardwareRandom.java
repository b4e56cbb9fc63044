package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Cmd_Args_GenerateRandom;
import com.solrilor.nfast.marshall.M_Cmd_Reply_GenerateRandom;
import com.solrilor.nfast.marshall.M_Command;

import java.security.SecureRandomSpi;

/**
 * The device's random source: every request is one GenerateRandom command.
 */
public class nCHardwareRandom extends SecureRandomSpi
{
    protected void engineSetSeed(byte[] seed)
    {
        // The device seeds itself; a given seed is accepted and not used.
    }

    protected void engineNextBytes(byte[] bytes)
    {
        int df = Utils.getDebug().debugFunc(this, "engineNextBytes", Integer.valueOf(bytes.length));
        M_Command c = new M_Command();
        M_Cmd_Args_GenerateRandom args = new M_Cmd_Args_GenerateRandom();
        c.cmd = 123L; // GenerateRandom
        c.args = args;
        args.lenbytes = bytes.length;
        byte[] r = ((M_Cmd_Reply_GenerateRandom) Utils.transact(c).reply).data.value;
        System.arraycopy(r, 0, bytes, 0, bytes.length);
        Utils.getDebug().debugFuncEnd(df, this);
    }

    protected byte[] engineGenerateSeed(int numBytes)
    {
        byte[] seed = new byte[numBytes];
        engineNextBytes(seed);
        return seed;
    }
}
